// Stand-in for Minecraft's GoalSelector (not served here): holds a mob's goals by priority and runs them each tick.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public GoalSelector() {
    }

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        availableGoals.removeIf(w -> {
            if (w.getGoal() != goal) return false;
            w.stop();
            return true;
        });
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(w -> {
            if (!filter.test(w.getGoal())) return false;
            w.stop();
            return true;
        });
    }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
    public Stream<WrappedGoal> getRunningGoals() { return availableGoals.stream().filter(WrappedGoal::isRunning); }

    public void disableControlFlag(Goal.Flag flag) { disabledFlags.add(flag); }
    public void enableControlFlag(Goal.Flag flag) { disabledFlags.remove(flag); }
    public void setControlFlag(Goal.Flag flag, boolean on) { if (on) enableControlFlag(flag); else disableControlFlag(flag); }

    /** One AI step: stop goals that may not continue, start usable ones whose flags are free, tick the running ones. */
    public void tick() {
        for (WrappedGoal w : availableGoals)
            if (w.isRunning() && (!w.canContinueToUse() || !java.util.Collections.disjoint(w.getFlags(), disabledFlags))) w.stop();
        java.util.List<WrappedGoal> sorted = new java.util.ArrayList<>(availableGoals);
        sorted.sort(java.util.Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : sorted) {
            if (w.isRunning() || !java.util.Collections.disjoint(w.getFlags(), disabledFlags)) continue;
            boolean blocked = false;
            for (WrappedGoal other : sorted) {
                if (other != w && other.isRunning() && !java.util.Collections.disjoint(other.getFlags(), w.getFlags())) {
                    // Here a replaceable clashing goal is stopped at once, even if w is then
                    // blocked or cannot be used, while Minecraft first checks every clash and
                    // canUse before stopping any.
                    if (other.canBeReplacedBy(w)) other.stop(); else { blocked = true; break; }
                }
            }
            if (!blocked && w.canUse()) w.start();
        }
        for (WrappedGoal w : sorted) if (w.isRunning()) w.tick();
    }
}
