/*
 * Integer identifiers for sensor readings and discrete input points, plus two type tags.
 */
package com.belnorix.temp;

public class DeviceParam {
    //Non Discrete IO
    public static final int    TEMPERATURE = 40101;
    public static final int     HUMIDITY = 40201;
    public static final int    CO2 = 40301;
    public static final int    Water_CLOCK = 40401;
    /**
     * Eight consecutive ids starting at Water_CLOCK: 40401 to 40408.
     */
    public static final int[]  WATER_CLOCKS = new int[]{Water_CLOCK,Water_CLOCK+1,Water_CLOCK+2,Water_CLOCK+3,Water_CLOCK+4,Water_CLOCK+5,Water_CLOCK+6,Water_CLOCK+7};
    public static final int    ELEC_CLOCK = 40501;
    /**
     * Eight consecutive ids starting at ELEC_CLOCK: 40501 to 40508.
     */
    public static final int[]  ELECTRIC_CLOCKS = new int[]{ELEC_CLOCK,ELEC_CLOCK+1,ELEC_CLOCK+2,ELEC_CLOCK+3,ELEC_CLOCK+4,ELEC_CLOCK+5,ELEC_CLOCK+6,ELEC_CLOCK+7};
    public static final int    PM25 = 40601;
    public static final int    VOC = 40701;

    //Discrete IO
    public static final int    ELEVATOR = 60102;
    /**
     * The door ids are not contiguous: 60103 to 60106, then 60110.
     */
    public static final int    DOOR_FRONT = 60103;
    public static final int    DOOR_ENTRANCE_2 = 60104;
    public static final int    DOOR_ENTRANCE_3 = 60105;
    public static final int    DOOR_ENTRANCE_1 = 60106;
    public static final int    DOOR_ENTRANCE_4 = 60110;

    //type
    public static final String    TYPE_ND = "NonDIO";
    public static final String    TYPE_DO = "DO";
}
