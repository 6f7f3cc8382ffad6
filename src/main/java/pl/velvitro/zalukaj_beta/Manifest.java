/*
 * Defines permission name constants for push messaging and the flashlight as nested string fields.
 */
package pl.velvitro.zalukaj_beta;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="pl.velvitro.zalukaj_beta.fcmpush.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
    }
}
