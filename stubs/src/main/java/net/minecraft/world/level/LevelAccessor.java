// Stand-in for Minecraft's LevelAccessor (not served here): a level that can be read, written, ticked and hold entities.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface LevelAccessor extends LevelReader, LevelWriter, ScheduledTickAccess {
    RandomSource getRandom();

    @Nullable
    MinecraftServer getServer();

    long getGameTime();

    long getDayTime();

    Difficulty getDifficulty();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    void levelEvent(@Nullable Entity except, int type, BlockPos pos, int data);

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    /**
     * These gameEvent overloads do nothing in this stub, unlike Minecraft, where the entity and
     * position forms wrap their arguments in a context and pass the event on for dispatch.
     */
    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, Vec3 pos) {
    }

    default void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
    }

    default void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    default void blockUpdated(BlockPos pos, net.minecraft.world.level.block.Block block) {
    }

    /**
     * This does nothing here, unlike Minecraft, which carries out the neighbour shape update.
     */
    default void neighborShapeChanged(Direction dir, BlockPos pos, BlockPos neighborPos, BlockState neighbor, int flags, int recursionLeft) {
    }

    List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter);

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter);

    default List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    List<? extends Player> players();
}
