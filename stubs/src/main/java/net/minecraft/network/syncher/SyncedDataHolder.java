// Stand-in for Minecraft's SyncedDataHolder (not served here): told when one of its synched values changes.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

    /**
     * Both methods are default with empty bodies here; in Minecraft both are abstract.
     */
    default void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }
}
