/*
 * Lists vehicle and car kinds, each with a length and a sprite name, plus predicates that group
 * kinds for wheel sprites, trucks, passenger trains and armour, and a table of spawn entries built
 * from these kinds. NULL and TIRE share the sprite name "tire".
 */
package com.cytaza.bridge.curve;

enum VehicleType {
    NULL(1.0f, "tire"),
    TIRE(1.0f, "tire"),
    TIRE2(1.0f, "tire2"),
    TRAIN(23.303f, "train"),
    TRAIN2(23.303f, "train2"),
    TRAINSNOW(23.303f, "trainsnow"),
    CAMION(4.869f, "truck"),
    CAMION2(4.869f, "truck2"),
    ARMORED(1.2f, "armored"),
    TANK(1.6f, "tank"),
    CAR(3.303f, "trailerb"),
    TRAILER(3.303f, "trailer"),
    TRAILER2(3.303f, "trailer2"),
    TRAILER3(3.303f, "trailer3"),
    TRAINP(3.303f, "cargop"),
    CARGO(3.303f, "cargo"),
    CARGO2(3.303f, "cargo2"),
    CARGO3(3.303f, "cargo3"),
    CARGO4(3.303f, "cargotank"),
    CARGO5(3.303f, "cargoempty"),
    CARGO6(3.303f, "cargoarmored"),
    CARGOSNOW(3.303f, "cargosnow"),
    CARGOSNOW2(3.303f, "cargosnow2");

    private final float length;
    private final String spriteName;
    /**
     * Set to 0 for every constant and read nowhere in this enum.
     */
    private final float speedFactor;

    VehicleType(float length, String spriteName) {
        this.length = length;
        this.spriteName = spriteName;
        this.speedFactor = 0.0f;
    }

    final float getLength() {
        return this.length;
    }

    final String getSpriteName() {
        return this.spriteName;
    }

    /**
     * Trucks (CAMION, CAMION2) get "tire"; every other kind, NULL and TIRE included, gets "tire2".
     */
    final String getWheelSprite() {
        return this.isTruck() ? "tire" : "tire2";
    }

    final boolean isTruck() {
        return this == CAMION || this == CAMION2;
    }

    /**
     * Only TRAIN2 counts; TRAINSNOW and TRAINP do not.
     */
    final boolean isPassengerTrain() {
        return this == TRAIN2;
    }

    /**
     * Covers TANK and ARMORED only; CARGO6, with sprite "cargoarmored", is not included.
     */
    final boolean isArmored() {
        return this == TANK || this == ARMORED;
    }
    /**
     * Declared after the constants, so Java has built every constant before this static
     * initializer runs. Entries use two TruckSpec constructors, with seven and nine arguments, and
     * each starts with a VehicleType. The array is public, static and not final, so other code can
     * replace it or its entries.
     */
    public static TruckSpec[] spawnTable = {
             new TruckSpec(CAMION, 1, TRAILER, NULL, 12, 0, 0),
             new TruckSpec(CAMION, 1, TRAILER2, NULL, 35, 0, 0),
             new TruckSpec(TRAIN, 1, CARGO, NULL, 28, 4, 0),
             new TruckSpec(TRAIN, 2, CARGO2, NULL, 30, 0, 0),
             new TruckSpec(CAMION, 1, TRAILER, NULL, 20, 0, 0),
             new TruckSpec(TRAIN, 4, CARGO3, NULL, 40, 0, 0),
             new TruckSpec(CAMION2, 2, TRAILER2, NULL, 45, 0, 0),
             new TruckSpec(TRAIN, 2, 0, CARGO3, NULL, 36, 0, 0, 3.0f),
             new TruckSpec(CAMION2, 2, TRAILER3, NULL, 22, 2, 3),
             new TruckSpec(TRAIN, 1, 2, CARGO, CARGO2, 60, 0, 0, 2.05f),
             new TruckSpec(CAMION, 2, TRAILER2, NULL, 65, 0, 0),
             new TruckSpec(TRAIN2, 3, 0, TRAINP, NULL, 60, 0, 0, 4.0f),
             new TruckSpec(CAMION2, 1, 0, TRAILER, NULL, 50, 12, 12, 4.0f),
             new TruckSpec(TRAIN, 1, 1, CARGO, CARGO2, 20, 4, 3, 4.3f),
             new TruckSpec(CAMION, 2, 0, TRAILER2, NULL, 44, 0, 0, 6.0f),
             new TruckSpec(TRAIN2, 3, 0, TRAINP, NULL, 75, 20, 6, 5.8f),
             new TruckSpec(CAMION, 1, 0, TRAILER2, NULL, 100, 0, 12, 3.0f),
             new TruckSpec(TRAIN, 3, 2, CARGO6, CARGO4, 80, 0, 5, 5.0f),
             new TruckSpec(TRAIN, 1, 4, CARGO, CARGO2, 35, 4, 0, 7.0f),
             new TruckSpec(TRAIN2, 3, TRAINP, NULL, 100, 4, 0),
             new TruckSpec(TANK, 1, 0, ARMORED, NULL, 95, 8, 0, 3.2f),
             new TruckSpec(TRAIN2, 3, 0, TRAINP, NULL, 40, 18, 5, 6.0f),
             new TruckSpec(CAMION, 1, 0, TRAILER, NULL, 100, 10, 4, 5.0f),
             new TruckSpec(CAMION, 1, 0, TRAILER3, NULL, 96, 5, 3, 4.4f),
             new TruckSpec(CAMION, 2, TRAILER2, NULL, 32, 0, 0),
             new TruckSpec(TRAINSNOW, 1, 1, CARGOSNOW, CARGOSNOW2, 80, 0, 0, 3.5f),
             new TruckSpec(TRAINSNOW, 2, 1, CARGOSNOW, CARGOSNOW2, 80, 0, 0, 4.0f),
             new TruckSpec(TANK, 3, ARMORED, NULL, 100, 0, 0),
             new TruckSpec(TANK, 2, 1, ARMORED, TANK, 80, 12, 0, 4.9f),
             new TruckSpec(CAMION, 2, 0, TRAILER, NULL, 60, 0, 0, 6.8f),
             new TruckSpec(CAMION, 1, 0, TRAILER2, NULL, 105, 4, 4, 4.0f)};
}
