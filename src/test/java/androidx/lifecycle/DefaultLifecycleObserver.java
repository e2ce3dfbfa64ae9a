package androidx.lifecycle;

/**
 * Test host stand-in for lifecycle-common-java8's DefaultLifecycleObserver (lifecycle 2.3.1), which
 * the build does not link but Coil's image requests load when a card binds its picture. It has the
 * library's shape: FullLifecycleObserver with empty defaults, so Lifecycling dispatches to it.
 */
@SuppressWarnings("unused")
public interface DefaultLifecycleObserver extends FullLifecycleObserver {
    @Override default void onCreate(LifecycleOwner owner) { }
    @Override default void onStart(LifecycleOwner owner) { }
    @Override default void onResume(LifecycleOwner owner) { }
    @Override default void onPause(LifecycleOwner owner) { }
    @Override default void onStop(LifecycleOwner owner) { }
    @Override default void onDestroy(LifecycleOwner owner) { }
}
