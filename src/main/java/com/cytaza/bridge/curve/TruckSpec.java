package com.cytaza.bridge.curve;

/**
 * Describes a level's vehicle and its budgets of girders, ropes and prefab decks. The flags that
 * unlock the second girder and rope come from construction order, not from any parameter.
 */
public final class TruckSpec {

    /**
     * This counter is shared by all instances and never resets. The unlock flags below therefore
     * depend on each spec being built exactly once, in table order.
     */
    private static int instanceCount = 0;
    VehicleType type;
    VehicleType auxType;
    VehicleType auxType2;
    int countA;
    int countB;
    public int girderCount;
    public int ropeCount;
    public int prefabCount;
    float weight;
    boolean ropeUnlocked;
    boolean girderUnlocked;

    TruckSpec() {
    }

    TruckSpec(VehicleType type, int countA, int countB, VehicleType auxType, VehicleType auxType2, int girderCount, int ropeCount, int prefabCount, float weight) {
        this.type = type;
        this.countA = countA;
        this.countB = countB;
        this.auxType = auxType;
        this.auxType2 = auxType2;
        this.girderCount = girderCount;
        this.ropeCount = ropeCount;
        this.prefabCount = prefabCount;
        this.weight = weight;
        instanceCount++;
        // The 16th, 19th, 22nd and 23rd specs constructed unlock the second rope.
        if (instanceCount == 16 || instanceCount == 19 || instanceCount == 23 || instanceCount == 22) {
            ropeUnlocked = true;
        } else {
            ropeUnlocked = false;
        }
        // Specs from the 18th onward unlock the second girder, except the 25th through 27th.
        if (instanceCount > 17 && instanceCount != 25 && instanceCount != 26 && instanceCount != 27) {
            girderUnlocked = true;
        } else {
            girderUnlocked = false;
        }
    }

    TruckSpec(VehicleType type, int countA, VehicleType auxType, VehicleType auxType2, int girderCount, int ropeCount, int prefabCount) {
        // This shorter form has no second capacity (0) and a default weight of 5.
        this(type, countA, 0, auxType, auxType2, girderCount, ropeCount, prefabCount, 5.0f);
    }

    public static boolean isDrivable(int level) {
        if (level == 18) return false;
        if (level == 29) return false;
        if (level == 28) return false;
        if (level == 21) return false;
        return true;
    }

    /**
     * Copies the spec but resets the budgets: girders are always 400, and each other count becomes 100
     * if it was positive, or else 0. The no-argument constructor leaves instanceCount alone.
     */
    final TruckSpec copy() {
        TruckSpec record = new TruckSpec();
        record.type = this.type;
        record.countA = this.countA;
        record.countB = this.countB;
        record.auxType = this.auxType;
        record.auxType2 = this.auxType2;
        record.girderCount = 400;
        if (this.ropeCount > 0) {
            record.ropeCount = 100;
        } else {
            record.ropeCount = 0;
        }
        if (this.prefabCount > 0) {
            record.prefabCount = 100;
        } else {
            record.prefabCount = 0;
        }
        record.weight = this.weight;
        record.ropeUnlocked = this.ropeUnlocked;
        record.girderUnlocked = this.girderUnlocked;
        return record;
    }
}
