package fmi.engineering.software.twoplay.constants;

/**
 * PVC levels (5–7) never equal PVP modes (1–2), so one "mode" value tells them apart. EMPTY_CELL
 * must stay 0, because a new board (new int[3][3]) starts with every cell empty.
 */
public interface Constants {

    public static final int EMPTY_CELL = 0;

    public static final int PLAYER_1 = 1;

    public static final int PLAYER_2 = 2;

    public static final int PVP_ONE_DEVICE = 1;

    public static final int PVP_TWO_DEVICES = 2;

    public static final int PVC_EASY = 5;

    public static final int PVC_MEDIUM = 6;

    public static final int PVC_HARD = 7;

    public static final int MESSAGE_STATE_CHANGE = 1;

    public static final int MESSAGE_READ = 2;

    public static final int MESSAGE_DEVICE_NAME = 4;

    public static final int MESSAGE_TOAST = 5;

    public static final String BROADCAST_MESSAGE_CLOSE = "finish";

    public static final String DEVICE_NAME = "device_name";

    public static final String TOAST = "toast";

}
