// Stand-in for Mojang DataFixerUpper's Products (not served here): the field groups a record codec is built from (group(...).apply(instance, constructor)).
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.*;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Groups hold at most eight field builders, and P8 has no and(...). DataFixerUpper's products go
 * up to sixteen. Each apply ignores its instance argument and passes the field list and a
 * constructor adapter straight to RecordCodecBuilder.combine. DataFixerUpper's apply builds the
 * result through that applicative instance.
 */
public final class Products {
    private Products() {}

    public static final class P1<M, T1> {
        private final RecordCodecBuilder<?, T1> f1;
        public P1(RecordCodecBuilder<?, T1> f1) {
            this.f1 = f1;
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, O> fn) {
            return RecordCodecBuilder.combine(List.of(f1), v -> fn.apply((T1) v[0]));
        }

        public <T2> P2<M, T1, T2> and(RecordCodecBuilder<?, T2> f2) {
            return new P2<>(f1, f2);
        }
    }

    public static final class P2<M, T1, T2> {
        private final RecordCodecBuilder<?, T1> f1;
        private final RecordCodecBuilder<?, T2> f2;
        public P2(RecordCodecBuilder<?, T1> f1, RecordCodecBuilder<?, T2> f2) {
            this.f1 = f1;
            this.f2 = f2;
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, O> fn) {
            return RecordCodecBuilder.combine(List.of(f1, f2), v -> fn.apply((T1) v[0], (T2) v[1]));
        }

        public <T3> P3<M, T1, T2, T3> and(RecordCodecBuilder<?, T3> f3) {
            return new P3<>(f1, f2, f3);
        }
    }

    public static final class P3<M, T1, T2, T3> {
        private final RecordCodecBuilder<?, T1> f1;
        private final RecordCodecBuilder<?, T2> f2;
        private final RecordCodecBuilder<?, T3> f3;
        public P3(RecordCodecBuilder<?, T1> f1, RecordCodecBuilder<?, T2> f2, RecordCodecBuilder<?, T3> f3) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, O> fn) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3), v -> fn.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }

        public <T4> P4<M, T1, T2, T3, T4> and(RecordCodecBuilder<?, T4> f4) {
            return new P4<>(f1, f2, f3, f4);
        }
    }

    public static final class P4<M, T1, T2, T3, T4> {
        private final RecordCodecBuilder<?, T1> f1;
        private final RecordCodecBuilder<?, T2> f2;
        private final RecordCodecBuilder<?, T3> f3;
        private final RecordCodecBuilder<?, T4> f4;
        public P4(RecordCodecBuilder<?, T1> f1, RecordCodecBuilder<?, T2> f2, RecordCodecBuilder<?, T3> f3, RecordCodecBuilder<?, T4> f4) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, O> fn) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3, f4), v -> fn.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }

        public <T5> P5<M, T1, T2, T3, T4, T5> and(RecordCodecBuilder<?, T5> f5) {
            return new P5<>(f1, f2, f3, f4, f5);
        }
    }

    public static final class P5<M, T1, T2, T3, T4, T5> {
        private final RecordCodecBuilder<?, T1> f1;
        private final RecordCodecBuilder<?, T2> f2;
        private final RecordCodecBuilder<?, T3> f3;
        private final RecordCodecBuilder<?, T4> f4;
        private final RecordCodecBuilder<?, T5> f5;
        public P5(RecordCodecBuilder<?, T1> f1, RecordCodecBuilder<?, T2> f2, RecordCodecBuilder<?, T3> f3, RecordCodecBuilder<?, T4> f4, RecordCodecBuilder<?, T5> f5) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> fn) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3, f4, f5), v -> fn.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }

        public <T6> P6<M, T1, T2, T3, T4, T5, T6> and(RecordCodecBuilder<?, T6> f6) {
            return new P6<>(f1, f2, f3, f4, f5, f6);
        }
    }

    public static final class P6<M, T1, T2, T3, T4, T5, T6> {
        private final RecordCodecBuilder<?, T1> f1;
        private final RecordCodecBuilder<?, T2> f2;
        private final RecordCodecBuilder<?, T3> f3;
        private final RecordCodecBuilder<?, T4> f4;
        private final RecordCodecBuilder<?, T5> f5;
        private final RecordCodecBuilder<?, T6> f6;
        public P6(RecordCodecBuilder<?, T1> f1, RecordCodecBuilder<?, T2> f2, RecordCodecBuilder<?, T3> f3, RecordCodecBuilder<?, T4> f4, RecordCodecBuilder<?, T5> f5, RecordCodecBuilder<?, T6> f6) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, O> fn) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3, f4, f5, f6), v -> fn.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
        }

        public <T7> P7<M, T1, T2, T3, T4, T5, T6, T7> and(RecordCodecBuilder<?, T7> f7) {
            return new P7<>(f1, f2, f3, f4, f5, f6, f7);
        }
    }

    public static final class P7<M, T1, T2, T3, T4, T5, T6, T7> {
        private final RecordCodecBuilder<?, T1> f1;
        private final RecordCodecBuilder<?, T2> f2;
        private final RecordCodecBuilder<?, T3> f3;
        private final RecordCodecBuilder<?, T4> f4;
        private final RecordCodecBuilder<?, T5> f5;
        private final RecordCodecBuilder<?, T6> f6;
        private final RecordCodecBuilder<?, T7> f7;
        public P7(RecordCodecBuilder<?, T1> f1, RecordCodecBuilder<?, T2> f2, RecordCodecBuilder<?, T3> f3, RecordCodecBuilder<?, T4> f4, RecordCodecBuilder<?, T5> f5, RecordCodecBuilder<?, T6> f6, RecordCodecBuilder<?, T7> f7) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
            this.f7 = f7;
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, O> fn) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3, f4, f5, f6, f7), v -> fn.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]));
        }

        public <T8> P8<M, T1, T2, T3, T4, T5, T6, T7, T8> and(RecordCodecBuilder<?, T8> f8) {
            return new P8<>(f1, f2, f3, f4, f5, f6, f7, f8);
        }
    }

    public static final class P8<M, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final RecordCodecBuilder<?, T1> f1;
        private final RecordCodecBuilder<?, T2> f2;
        private final RecordCodecBuilder<?, T3> f3;
        private final RecordCodecBuilder<?, T4> f4;
        private final RecordCodecBuilder<?, T5> f5;
        private final RecordCodecBuilder<?, T6> f6;
        private final RecordCodecBuilder<?, T7> f7;
        private final RecordCodecBuilder<?, T8> f8;
        public P8(RecordCodecBuilder<?, T1> f1, RecordCodecBuilder<?, T2> f2, RecordCodecBuilder<?, T3> f3, RecordCodecBuilder<?, T4> f4, RecordCodecBuilder<?, T5> f5, RecordCodecBuilder<?, T6> f6, RecordCodecBuilder<?, T7> f7, RecordCodecBuilder<?, T8> f8) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
            this.f7 = f7;
            this.f8 = f8;
        }

        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> fn) {
            return RecordCodecBuilder.combine(List.of(f1, f2, f3, f4, f5, f6, f7, f8), v -> fn.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7]));
        }
    }
}
