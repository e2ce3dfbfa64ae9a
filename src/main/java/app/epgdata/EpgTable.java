// Root table of the binary TV guide (cache/epg2d/{date}/{part}/?format=fbs). The schema follows how
// app.epg.EpgIndex and the guide view read it:
//
//   table ChannelPrograms { id:string; programs:[Program]; }      // id = the channel's channelEpg
//   table EpgTable { day:string; part:int; channels:[ChannelPrograms]; }
//   root_type EpgTable;
//
// EpgIndex maps channelIdAt(i) to the position i and then reads getChannel(i).getProgram(k);
// the guide view reads the same rows as table[i][k] with size(). Written by hand the way flatc
// writes Java tables; the lookups by position answer null when the position is out of range.

package app.epgdata;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class EpgTable extends Table {
    public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }

    public static EpgTable getRootAsEpgTable(ByteBuffer _bb) { return getRootAsEpgTable(_bb, new EpgTable()); }
    public static EpgTable getRootAsEpgTable(ByteBuffer _bb, EpgTable obj) {
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }

    /** Reads the root table of a finished buffer. */
    public static EpgTable from(ByteBuffer buffer) { return getRootAsEpgTable(buffer.duplicate()); }

    public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
    public EpgTable __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    /** UTC day of the part, "yyyy-MM-dd". */
    public String day() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
    /** Part of the day, 0..5 (four UTC hours each). */
    public int part() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
    public ChannelPrograms channels(int j) { return channels(new ChannelPrograms(), j); }
    public ChannelPrograms channels(ChannelPrograms obj, int j) {
        int o = __offset(8);
        return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }
    public int channelsLength() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }

    // Names used by EpgIndex and the guide view.
    public int count() { return channelsLength(); }
    public int size() { return channelsLength(); }
    public String channelIdAt(int i) { ChannelPrograms c = getChannel(i); return c == null ? null : c.id(); }
    public ChannelPrograms getChannel(int i) { return i >= 0 && i < channelsLength() ? channels(i) : null; }
    public ChannelPrograms get(int i) { return getChannel(i); }

    public static int createEpgTable(FlatBufferBuilder builder, int dayOffset, int part, int channelsOffset) {
        builder.startTable(3);
        EpgTable.addChannels(builder, channelsOffset);
        EpgTable.addPart(builder, part);
        EpgTable.addDay(builder, dayOffset);
        return EpgTable.endEpgTable(builder);
    }

    public static void startEpgTable(FlatBufferBuilder builder) { builder.startTable(3); }
    public static void addDay(FlatBufferBuilder builder, int dayOffset) { builder.addOffset(0, dayOffset, 0); }
    public static void addPart(FlatBufferBuilder builder, int part) { builder.addInt(1, part, 0); }
    public static void addChannels(FlatBufferBuilder builder, int channelsOffset) { builder.addOffset(2, channelsOffset, 0); }
    public static int createChannelsVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]);
        return builder.endVector();
    }
    public static int endEpgTable(FlatBufferBuilder builder) { return builder.endTable(); }
    public static void finishEpgTableBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }

    /** The programmes of one channel within the part, ordered by start. */
    public static final class ChannelPrograms extends Table {
        public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
        public ChannelPrograms __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

        public String id() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
        public Program programs(int j) { return programs(new Program(), j); }
        public Program programs(Program obj, int j) {
            int o = __offset(6);
            return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null;
        }
        public int programsLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }

        public int count() { return programsLength(); }
        public int size() { return programsLength(); }
        public Program getProgram(int i) { return i >= 0 && i < programsLength() ? programs(i) : null; }
        public Program get(int i) { return getProgram(i); }

        public static int createChannelPrograms(FlatBufferBuilder builder, int idOffset, int programsOffset) {
            builder.startTable(2);
            builder.addOffset(1, programsOffset, 0);
            builder.addOffset(0, idOffset, 0);
            return builder.endTable();
        }
        public static int createProgramsVector(FlatBufferBuilder builder, int[] data) {
            builder.startVector(4, data.length, 4);
            for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]);
            return builder.endVector();
        }
    }
}
