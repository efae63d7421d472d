package com.cytaza.bridge.curve;

/**
 * Describes a vehicle loadout. Axle flags come from construction order, not from any parameter.
 */
public final class TruckSpec {

    /**
     * This counter is shared by all instances and never resets. The axle flags below therefore
     * depend on each spec being built exactly once, in table order.
     */
    private static int instanceCount = 0;
    VehicleType type;
    VehicleType auxType;
    VehicleType auxType2;
    int countA;
    int countB;
    public int mainCount;
    public int leftCount;
    public int rightCount;
    float weight;
    boolean hasBottomAxle;
    boolean hasTopAxle;

    TruckSpec() {
    }

    TruckSpec(VehicleType vehicleType, int capacityA, int capacityB, VehicleType prefab, VehicleType prefab2, int cartTotal, int centerTotal, int materialTotal, float weight) {
        this.type = vehicleType;
        this.countA = capacityA;
        this.countB = capacityB;
        this.auxType = prefab;
        this.auxType2 = prefab2;
        this.mainCount = cartTotal;
        this.leftCount = centerTotal;
        this.rightCount = materialTotal;
        this.weight = weight;
        instanceCount++;
        // The 16th, 19th, 22nd and 23rd specs constructed get a bottom axle.
        if (instanceCount == 16 || instanceCount == 19 || instanceCount == 23 || instanceCount == 22) {
            hasBottomAxle = true;
        } else {
            hasBottomAxle = false;
        }
        // Specs from the 18th onward get a top axle, except the 25th through 27th.
        if (instanceCount > 17 && instanceCount != 25 && instanceCount != 26 && instanceCount != 27) {
            hasTopAxle = true;
        } else {
            hasTopAxle = false;
        }
    }

    TruckSpec(VehicleType vehicle, int capacity, VehicleType prefabA, VehicleType prefabB, int cartTotal, int trainTotal, int truckTotal) {
        // This shorter form has no second capacity (0) and a default weight of 5.
        this(vehicle, capacity, 0, prefabA, prefabB, cartTotal, trainTotal, truckTotal, 5.0f);
    }

    public static boolean isDrivable(int truckIndex) {
        if (truckIndex == 18) return false;
        if (truckIndex == 29) return false;
        if (truckIndex == 28) return false;
        if (truckIndex == 21) return false;
        return true;
    }

    /**
     * Copies the spec but resets the counts: main is always 400, and each other count becomes 100
     * if it was positive, or else 0. The no-argument constructor leaves instanceCount alone.
     */
    final TruckSpec copy() {
        TruckSpec record = new TruckSpec();
        record.type = this.type;
        record.countA = this.countA;
        record.countB = this.countB;
        record.auxType = this.auxType;
        record.auxType2 = this.auxType2;
        record.mainCount = 400;
        if (this.leftCount > 0) {
            record.leftCount = 100;
        } else {
            record.leftCount = 0;
        }
        if (this.rightCount > 0) {
            record.rightCount = 100;
        } else {
            record.rightCount = 0;
        }
        record.weight = this.weight;
        record.hasBottomAxle = this.hasBottomAxle;
        record.hasTopAxle = this.hasTopAxle;
        return record;
    }
}
