// Stand-in for Minecraft's ByteBufCodecs: the basic wire codecs and codec combinators.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;

public interface ByteBufCodecs {
    int MAX_STRING_LENGTH = 32767;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, s) -> Utf8String.write(b, s, maxLength), b -> Utf8String.read(b, maxLength));
    }

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((b, bytes) -> FriendlyByteBuf.writeByteArray(b, bytes, maxSize),
                b -> FriendlyByteBuf.readByteArray(b, maxSize));
    }

    /** A presence flag, then the value when present. */
    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((b, value) -> {
            b.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(b, v));
        }, b -> b.readBoolean() ? Optional.of(codec.decode(b)) : Optional.empty());
    }

    /** A VarInt count (checked against maxSize both ways), then each element. */
    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> element, int maxSize) {
        return StreamCodec.of((b, values) -> {
            // This stub throws IllegalArgumentException here and IllegalStateException on read,
            // where Minecraft throws Netty's EncoderException and DecoderException, so handlers
            // catching those will not see these.
            if (values.size() > maxSize) {
                throw new IllegalArgumentException(values.size() + " elements exceeded max size of: " + maxSize);
            }
            VarInt.write(b, values.size());
            for (V v : values) element.encode(b, v);
        }, b -> {
            int count = VarInt.read(b);
            if (count < 0 || count > maxSize) {
                throw new IllegalStateException(count + " elements exceeded max size of: " + maxSize);
            }
            C values = factory.apply(Math.min(count, 65536));
            for (int i = 0; i < count; i++) values.add(element.decode(b));
            return values;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    /** A value sent as a VarInt id. */
    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((b, value) -> VarInt.write(b, toId.applyAsInt(value)), b -> byId.apply(VarInt.read(b)));
    }
}
