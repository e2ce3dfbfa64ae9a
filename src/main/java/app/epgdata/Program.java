// One programme of the binary TV guide (cache/epg2d/{date}/{part}/?format=fbs). The schema follows
// how app.epg.EpgIndex and the guide view read it:
//
//   table Program { id:string; title:string; start:long; stop:long; age:int; serie_id:string; }
//
// start and stop are epoch milliseconds. Written by hand the way flatc writes Java tables, plus
// getters so Kotlin code can read program.start / program.startTime / program.id as properties.
// A Program built with the no-arg constructor is not attached to any buffer and reads as empty
// (null strings, zero numbers); EpgIndex returns such a Program when a lookup fails.

package app.epgdata;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class Program extends Table {
    public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }

    public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
    public Program __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    private int field(int vtableOffset) { return bb == null ? 0 : __offset(vtableOffset); }

    public String id() { int o = field(4); return o != 0 ? __string(o + bb_pos) : null; }
    public String title() { int o = field(6); return o != 0 ? __string(o + bb_pos) : null; }
    public long start() { int o = field(8); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
    public long stop() { int o = field(10); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
    public int age() { int o = field(12); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
    public String serieId() { int o = field(14); return o != 0 ? __string(o + bb_pos) : null; }

    // Property-style names used by the Kotlin callers (EpgIndex: start/stop; EPGView: id, title,
    // startTime, endTime, age, serieId).
    public String getId() { return id(); }
    public String getTitle() { return title(); }
    public long getStart() { return start(); }
    public long getStop() { return stop(); }
    public long getStartTime() { return start(); }
    public long getEndTime() { return stop(); }
    public int getAge() { return age(); }
    public String getSerieId() { return serieId(); }

    public static int createProgram(FlatBufferBuilder builder, int idOffset, int titleOffset,
                                    long start, long stop, int age, int serieIdOffset) {
        builder.startTable(6);
        Program.addStop(builder, stop);
        Program.addStart(builder, start);
        Program.addSerieId(builder, serieIdOffset);
        Program.addAge(builder, age);
        Program.addTitle(builder, titleOffset);
        Program.addId(builder, idOffset);
        return Program.endProgram(builder);
    }

    public static void startProgram(FlatBufferBuilder builder) { builder.startTable(6); }
    public static void addId(FlatBufferBuilder builder, int idOffset) { builder.addOffset(0, idOffset, 0); }
    public static void addTitle(FlatBufferBuilder builder, int titleOffset) { builder.addOffset(1, titleOffset, 0); }
    public static void addStart(FlatBufferBuilder builder, long start) { builder.addLong(2, start, 0L); }
    public static void addStop(FlatBufferBuilder builder, long stop) { builder.addLong(3, stop, 0L); }
    public static void addAge(FlatBufferBuilder builder, int age) { builder.addInt(4, age, 0); }
    public static void addSerieId(FlatBufferBuilder builder, int serieIdOffset) { builder.addOffset(5, serieIdOffset, 0); }
    public static int endProgram(FlatBufferBuilder builder) { return builder.endTable(); }
}
