// Stand-in for Mojang DataFixerUpper's DataResult (not served here): a success value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message; // null on success
    private final boolean hasPartial;

    private DataResult(R value, Supplier<String> message, boolean hasPartial) {
        this.value = value;
        this.message = message;
        this.hasPartial = hasPartial;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null, true); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message, false); }
    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(partial, message, true); }

    public boolean isSuccess() { return message == null; }
    public boolean isError() { return message != null; }

    public Optional<R> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<R> partialOrResult() { return hasPartial ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<Error<R>> error() { return isError() ? Optional.of(new Error<>(message.get())) : Optional.empty(); }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isError()) {
            onError.accept(message.get());
        }
        return partialOrResult();
    }

    public Optional<R> resultOrPartial() { return partialOrResult(); }

    public R getOrThrow() {
        if (isError()) throw new IllegalStateException(message.get());
        return value;
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) throw exception.apply(message.get());
        return value;
    }

    public R getPartialOrThrow() {
        if (hasPartial) return value;
        throw new IllegalStateException(message.get());
    }

    public R orElse(R other) { return isSuccess() ? value : other; }
    public R orElseGet(Supplier<? extends R> other) { return isSuccess() ? value : other.get(); }

    public <T> DataResult<T> map(Function<? super R, ? extends T> fn) {
        if (isSuccess()) return success(fn.apply(value));
        return hasPartial ? new DataResult<>(fn.apply(value), message, true) : new DataResult<>(null, message, false);
    }

    /**
     * An error that has a partial value loses it here, whereas the library's flatMap runs fn on
     * the partial value and joins the error messages.
     */
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> fn) {
        if (isSuccess()) return fn.apply(value);
        return new DataResult<>(null, message, false);
    }

    public DataResult<R> mapError(java.util.function.UnaryOperator<String> fn) {
        if (isSuccess()) return this;
        Supplier<String> old = message;
        return new DataResult<>(value, () -> fn.apply(old.get()), hasPartial);
    }

    public DataResult<R> setPartial(R partial) { return isSuccess() ? this : new DataResult<>(partial, message, true); }

    public DataResult<R> ifSuccess(Consumer<? super R> c) { if (isSuccess()) c.accept(value); return this; }
    public DataResult<R> ifError(Consumer<? super Error<R>> c) { error().ifPresent(c); return this; }

    @Override
    public String toString() { return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error[" + message.get() + "]"; }

    /**
     * Holds only the message text, taken when error() is called; the library's Error also carries
     * the partial value and a lifecycle.
     */
    public record Error<R>(String message) {
        public String message() { return message; }
    }
}
