// Stand-in for the host's net.minecraft.network.FriendlyByteBuf, not the real class.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public static int m_130053_(int value) {
        for (int i = 1; i < 5; i++) if ((value & -1 << i * 7) == 0) return i;
        return 5;
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }

    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long m_130258_() {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new IllegalStateException("VarLong too big");
        } while ((b & 128) == 128);
        return value;
    }

    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, MAX_STRING_LENGTH); }

    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        // Both size checks throw IllegalStateException here, where the game's writer throws
        // netty's EncoderException, so handlers that catch that type will not see these failures.
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String m_130277_() { return m_130136_(MAX_STRING_LENGTH); }

    public String m_130136_(int maxLength) {
        int length = m_130242_();
        // These three checks throw IllegalStateException, where the game throws netty's
        // DecoderException; the limits and the order of the checks match.
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        try {
            NbtIo.m_128941_(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /**
     * Reads with no byte quota; the game's default NBT reader caps how many bytes a tag may use
     * and fails past that cap.
     */
    public CompoundTag m_130260_() {
        int start = readerIndex();
        if (readByte() == 0) return null;
        readerIndex(start);
        try {
            return NbtIo.m_128928_(new ByteBufInputStream(this));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public CompoundTag m_130261_() { return m_130260_(); }

    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(MAX_STRING_LENGTH)); }

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        writeLong(pos.m_121878_());
        return this;
    }

    public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }

    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] m_130052_() {
        // Allocates whatever length the VarInt gives; the game first rejects lengths above the
        // count of readable bytes.
        byte[] bytes = new byte[m_130242_()];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf m_130089_(int[] values) {
        m_130130_(values.length);
        for (int v : values) m_130130_(v);
        return this;
    }

    public int[] m_130100_() {
        // No count check here; the game rejects counts larger than the readable bytes before
        // allocating.
        int[] values = new int[m_130242_()];
        for (int i = 0; i < values.length; i++) values[i] = m_130242_();
        return values;
    }

    public <T> void m_236828_(Collection<T> values, BiConsumer<FriendlyByteBuf, T> writer) {
        m_130130_(values.size());
        for (T v : values) writer.accept(this, v);
    }

    public <T, C extends Collection<T>> C m_236838_(IntFunction<C> factory, Function<FriendlyByteBuf, T> reader) {
        int n = m_130242_();
        C out = factory.apply(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(this));
        return out;
    }

    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader) { return m_236838_(ArrayList::new, reader); }

    public <T> void m_236835_(Optional<T> value, BiConsumer<FriendlyByteBuf, T> writer) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.accept(this, v));
    }

    public <T> Optional<T> m_236860_(Function<FriendlyByteBuf, T> reader) {
        return readBoolean() ? Optional.of(reader.apply(this)) : Optional.empty();
    }

    // Delegation to the wrapped netty buffer, as the host does.
    public io.netty.buffer.ByteBufAllocator alloc() { return source.alloc(); }

    public byte[] array() { return source.array(); }

    public int arrayOffset() { return source.arrayOffset(); }

    public io.netty.buffer.ByteBuf asReadOnly() { return source.asReadOnly(); }

    public int bytesBefore(byte a0) { return source.bytesBefore(a0); }

    public int bytesBefore(int a0, byte a1) { return source.bytesBefore(a0, a1); }

    public int bytesBefore(int a0, int a1, byte a2) { return source.bytesBefore(a0, a1, a2); }

    public int capacity() { return source.capacity(); }

    public io.netty.buffer.ByteBuf capacity(int a0) { source.capacity(a0); return this; }

    public io.netty.buffer.ByteBuf clear() { source.clear(); return this; }

    public int compareTo(io.netty.buffer.ByteBuf a0) { return source.compareTo(a0); }

    public io.netty.buffer.ByteBuf copy() { return source.copy(); }

    public io.netty.buffer.ByteBuf copy(int a0, int a1) { return source.copy(a0, a1); }

    public io.netty.buffer.ByteBuf discardReadBytes() { source.discardReadBytes(); return this; }

    public io.netty.buffer.ByteBuf discardSomeReadBytes() { source.discardSomeReadBytes(); return this; }

    public io.netty.buffer.ByteBuf duplicate() { return source.duplicate(); }

    public int ensureWritable(int a0, boolean a1) { return source.ensureWritable(a0, a1); }

    public io.netty.buffer.ByteBuf ensureWritable(int a0) { source.ensureWritable(a0); return this; }

    public boolean equals(java.lang.Object a0) { return source.equals(a0); }

    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByte(a0, a1, a2); }

    public int forEachByte(io.netty.util.ByteProcessor a0) { return source.forEachByte(a0); }

    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByteDesc(a0, a1, a2); }

    public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return source.forEachByteDesc(a0); }

    public boolean getBoolean(int a0) { return source.getBoolean(a0); }

    public byte getByte(int a0) { return source.getByte(a0); }

    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { source.getBytes(a0, a1, a2, a3); return this; }

    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1) { source.getBytes(a0, a1); return this; }

    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { source.getBytes(a0, a1, a2, a3); return this; }

    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { source.getBytes(a0, a1, a2); return this; }

    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) { source.getBytes(a0, a1); return this; }

    public io.netty.buffer.ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { source.getBytes(a0, a1, a2); return this; }

    public io.netty.buffer.ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { source.getBytes(a0, a1); return this; }

    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.getBytes(a0, a1, a2, a3); }

    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return source.getBytes(a0, a1, a2); }

    public char getChar(int a0) { return source.getChar(a0); }

    public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return source.getCharSequence(a0, a1, a2); }

    public double getDouble(int a0) { return source.getDouble(a0); }

    public float getFloat(int a0) { return source.getFloat(a0); }

    public int getInt(int a0) { return source.getInt(a0); }

    public int getIntLE(int a0) { return source.getIntLE(a0); }

    public long getLong(int a0) { return source.getLong(a0); }

    public long getLongLE(int a0) { return source.getLongLE(a0); }

    public int getMedium(int a0) { return source.getMedium(a0); }

    public int getMediumLE(int a0) { return source.getMediumLE(a0); }

    public short getShort(int a0) { return source.getShort(a0); }

    public short getShortLE(int a0) { return source.getShortLE(a0); }

    public short getUnsignedByte(int a0) { return source.getUnsignedByte(a0); }

    public long getUnsignedInt(int a0) { return source.getUnsignedInt(a0); }

    public long getUnsignedIntLE(int a0) { return source.getUnsignedIntLE(a0); }

    public int getUnsignedMedium(int a0) { return source.getUnsignedMedium(a0); }

    public int getUnsignedMediumLE(int a0) { return source.getUnsignedMediumLE(a0); }

    public int getUnsignedShort(int a0) { return source.getUnsignedShort(a0); }

    public int getUnsignedShortLE(int a0) { return source.getUnsignedShortLE(a0); }

    public boolean hasArray() { return source.hasArray(); }

    public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }

    public int hashCode() { return source.hashCode(); }

    public int indexOf(int a0, int a1, byte a2) { return source.indexOf(a0, a1, a2); }

    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return source.internalNioBuffer(a0, a1); }

    public boolean isDirect() { return source.isDirect(); }

    public boolean isReadOnly() { return source.isReadOnly(); }

    public boolean isReadable() { return source.isReadable(); }

    public boolean isReadable(int a0) { return source.isReadable(a0); }

    public boolean isWritable() { return source.isWritable(); }

    public boolean isWritable(int a0) { return source.isWritable(a0); }

    public io.netty.buffer.ByteBuf markReaderIndex() { source.markReaderIndex(); return this; }

    public io.netty.buffer.ByteBuf markWriterIndex() { source.markWriterIndex(); return this; }

    public int maxCapacity() { return source.maxCapacity(); }

    public int maxWritableBytes() { return source.maxWritableBytes(); }

    public long memoryAddress() { return source.memoryAddress(); }

    public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }

    public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return source.nioBuffer(a0, a1); }

    public int nioBufferCount() { return source.nioBufferCount(); }

    public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }

    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return source.nioBuffers(a0, a1); }

    public java.nio.ByteOrder order() { return source.order(); }

    public io.netty.buffer.ByteBuf order(java.nio.ByteOrder a0) { return source.order(a0); }

    public boolean readBoolean() { return source.readBoolean(); }

    public byte readByte() { return source.readByte(); }

    public io.netty.buffer.ByteBuf readBytes(byte[] a0, int a1, int a2) { source.readBytes(a0, a1, a2); return this; }

    public io.netty.buffer.ByteBuf readBytes(byte[] a0) { source.readBytes(a0); return this; }

    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { source.readBytes(a0, a1, a2); return this; }

    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) { source.readBytes(a0, a1); return this; }

    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0) { source.readBytes(a0); return this; }

    public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { source.readBytes(a0, a1); return this; }

    public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer a0) { source.readBytes(a0); return this; }

    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.readBytes(a0, a1, a2); }

    public io.netty.buffer.ByteBuf readBytes(int a0) { return source.readBytes(a0); }

    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return source.readBytes(a0, a1); }

    public char readChar() { return source.readChar(); }

    public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return source.readCharSequence(a0, a1); }

    public double readDouble() { return source.readDouble(); }

    public float readFloat() { return source.readFloat(); }

    public int readInt() { return source.readInt(); }

    public int readIntLE() { return source.readIntLE(); }

    public long readLong() { return source.readLong(); }

    public long readLongLE() { return source.readLongLE(); }

    public int readMedium() { return source.readMedium(); }

    public int readMediumLE() { return source.readMediumLE(); }

    public io.netty.buffer.ByteBuf readRetainedSlice(int a0) { return source.readRetainedSlice(a0); }

    public short readShort() { return source.readShort(); }

    public short readShortLE() { return source.readShortLE(); }

    public io.netty.buffer.ByteBuf readSlice(int a0) { return source.readSlice(a0); }

    public short readUnsignedByte() { return source.readUnsignedByte(); }

    public long readUnsignedInt() { return source.readUnsignedInt(); }

    public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }

    public int readUnsignedMedium() { return source.readUnsignedMedium(); }

    public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }

    public int readUnsignedShort() { return source.readUnsignedShort(); }

    public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }

    public int readableBytes() { return source.readableBytes(); }

    public int readerIndex() { return source.readerIndex(); }

    public io.netty.buffer.ByteBuf readerIndex(int a0) { source.readerIndex(a0); return this; }

    public int refCnt() { return source.refCnt(); }

    public boolean release() { return source.release(); }

    public boolean release(int a0) { return source.release(a0); }

    public io.netty.buffer.ByteBuf resetReaderIndex() { source.resetReaderIndex(); return this; }

    public io.netty.buffer.ByteBuf resetWriterIndex() { source.resetWriterIndex(); return this; }

    public io.netty.buffer.ByteBuf retain() { source.retain(); return this; }

    public io.netty.buffer.ByteBuf retain(int a0) { source.retain(a0); return this; }

    public io.netty.buffer.ByteBuf retainedDuplicate() { return source.retainedDuplicate(); }

    public io.netty.buffer.ByteBuf retainedSlice() { return source.retainedSlice(); }

    public io.netty.buffer.ByteBuf retainedSlice(int a0, int a1) { return source.retainedSlice(a0, a1); }

    public io.netty.buffer.ByteBuf setBoolean(int a0, boolean a1) { source.setBoolean(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setByte(int a0, int a1) { source.setByte(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { source.setBytes(a0, a1, a2, a3); return this; }

    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1) { source.setBytes(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { source.setBytes(a0, a1, a2, a3); return this; }

    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { source.setBytes(a0, a1, a2); return this; }

    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) { source.setBytes(a0, a1); return this; }

    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }

    public io.netty.buffer.ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { source.setBytes(a0, a1); return this; }

    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.setBytes(a0, a1, a2, a3); }

    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }

    public io.netty.buffer.ByteBuf setChar(int a0, int a1) { source.setChar(a0, a1); return this; }

    public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) { return source.setCharSequence(a0, a1, a2); }

    public io.netty.buffer.ByteBuf setDouble(int a0, double a1) { source.setDouble(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setFloat(int a0, float a1) { source.setFloat(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setIndex(int a0, int a1) { source.setIndex(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setInt(int a0, int a1) { source.setInt(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setIntLE(int a0, int a1) { source.setIntLE(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setLong(int a0, long a1) { source.setLong(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setLongLE(int a0, long a1) { source.setLongLE(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setMedium(int a0, int a1) { source.setMedium(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setMediumLE(int a0, int a1) { source.setMediumLE(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setShort(int a0, int a1) { source.setShort(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setShortLE(int a0, int a1) { source.setShortLE(a0, a1); return this; }

    public io.netty.buffer.ByteBuf setZero(int a0, int a1) { source.setZero(a0, a1); return this; }

    public io.netty.buffer.ByteBuf skipBytes(int a0) { source.skipBytes(a0); return this; }

    public io.netty.buffer.ByteBuf slice() { return source.slice(); }

    public io.netty.buffer.ByteBuf slice(int a0, int a1) { return source.slice(a0, a1); }

    public java.lang.String toString() { return source.toString(); }

    public java.lang.String toString(java.nio.charset.Charset a0) { return source.toString(a0); }

    public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) { return source.toString(a0, a1, a2); }

    public io.netty.buffer.ByteBuf touch() { source.touch(); return this; }

    public io.netty.buffer.ByteBuf touch(java.lang.Object a0) { source.touch(a0); return this; }

    public io.netty.buffer.ByteBuf unwrap() { return source.unwrap(); }

    public int writableBytes() { return source.writableBytes(); }

    public io.netty.buffer.ByteBuf writeBoolean(boolean a0) { source.writeBoolean(a0); return this; }

    public io.netty.buffer.ByteBuf writeByte(int a0) { source.writeByte(a0); return this; }

    public io.netty.buffer.ByteBuf writeBytes(byte[] a0, int a1, int a2) { source.writeBytes(a0, a1, a2); return this; }

    public io.netty.buffer.ByteBuf writeBytes(byte[] a0) { source.writeBytes(a0); return this; }

    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { source.writeBytes(a0, a1, a2); return this; }

    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) { source.writeBytes(a0, a1); return this; }

    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) { source.writeBytes(a0); return this; }

    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }

    public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer a0) { source.writeBytes(a0); return this; }

    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.writeBytes(a0, a1, a2); }

    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }

    public io.netty.buffer.ByteBuf writeChar(int a0) { source.writeChar(a0); return this; }

    public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) { return source.writeCharSequence(a0, a1); }

    public io.netty.buffer.ByteBuf writeDouble(double a0) { source.writeDouble(a0); return this; }

    public io.netty.buffer.ByteBuf writeFloat(float a0) { source.writeFloat(a0); return this; }

    public io.netty.buffer.ByteBuf writeInt(int a0) { source.writeInt(a0); return this; }

    public io.netty.buffer.ByteBuf writeIntLE(int a0) { source.writeIntLE(a0); return this; }

    public io.netty.buffer.ByteBuf writeLong(long a0) { source.writeLong(a0); return this; }

    public io.netty.buffer.ByteBuf writeLongLE(long a0) { source.writeLongLE(a0); return this; }

    public io.netty.buffer.ByteBuf writeMedium(int a0) { source.writeMedium(a0); return this; }

    public io.netty.buffer.ByteBuf writeMediumLE(int a0) { source.writeMediumLE(a0); return this; }

    public io.netty.buffer.ByteBuf writeShort(int a0) { source.writeShort(a0); return this; }

    public io.netty.buffer.ByteBuf writeShortLE(int a0) { source.writeShortLE(a0); return this; }

    public io.netty.buffer.ByteBuf writeZero(int a0) { source.writeZero(a0); return this; }

    public int writerIndex() { return source.writerIndex(); }

    public io.netty.buffer.ByteBuf writerIndex(int a0) { source.writerIndex(a0); return this; }

}
