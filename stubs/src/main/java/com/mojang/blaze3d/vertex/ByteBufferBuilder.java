// Stand-in for blaze3d's ByteBufferBuilder: the memory a BufferBuilder writes into (only its capacity is kept).
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {

    private final int capacity;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public void close() {
        closed = true;
    }
}
