/*
 * Turns three rotation angles into a 3×3 matrix with EJML and uses it to rotate an accelerometer
 * vector; getNewAcc() chains calculateR() and calculateAccByNewOrientation() into a single call.
 */
package cn.seltaren.driverapp.util;

import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;

public class TransformNewOrientationUtil {
    private final float PI = 3.1415f;

    public TransformNewOrientationUtil() {
    }

    /*
    *计算R
    * @param radian 旋转角数组
    * @return 返回R矩阵
    */
    public static DenseMatrix64F calculateR (float[] radian) {

        // Angles are read as radians, since Math.cos and Math.sin take radians; the array needs at
        // least three entries.
        float azimuth = radian[0];
        float pitch = radian[1];
        float roll = radian[2];
        DenseMatrix64F mR = new DenseMatrix64F(3, 3);
        DenseMatrix64F mRx = new DenseMatrix64F(3, 3);
        DenseMatrix64F mRy = new DenseMatrix64F(3, 3);
        DenseMatrix64F tempXY = new DenseMatrix64F(3, 3);
        DenseMatrix64F mRz = new DenseMatrix64F(3, 3);

        mRx.set(0, 0, 1);
        mRx.set(0, 1, 0);
        mRx.set(0, 2, 0);

        mRx.set(1, 0, 0);
        mRx.set(1, 1, Math.cos(pitch));
        mRx.set(1, 2, -Math.sin(pitch));

        mRx.set(2, 0, 0);
        mRx.set(2, 1, Math.sin(pitch));
        mRx.set(2, 2, Math.cos(pitch));

        mRy.set(0, 0, Math.cos(roll));
        mRy.set(0, 1, 0);
        mRy.set(0, 2, -Math.sin(roll));

        mRy.set(1, 0, 0);
        mRy.set(1, 1, 1);
        mRy.set(1, 2, 0);

        mRy.set(2, 0, Math.sin(roll));
        mRy.set(2, 1, 0);
        mRy.set(2, 2, Math.cos(roll));

        // mRz puts +sin(azimuth) above the diagonal. For example, with azimuth π/2 and pitch and
        // roll 0, mRz is [[0,1,0],[-1,0,0],[0,0,1]], so the vector (1,0,0) becomes (0,-1,0).
        mRz.set(0, 0, Math.cos(azimuth));
        mRz.set(0, 1, Math.sin(azimuth));
        mRz.set(0, 2, 0);

        mRz.set(1, 0, -Math.sin(azimuth));
        mRz.set(1, 1, Math.cos(azimuth));
        mRz.set(1, 2, 0);

        mRz.set(2, 0, 0);
        mRz.set(2, 1, 0);
        mRz.set(2, 2, 1);


        // R = Rx·Ry·Rz, so on a vector Rz acts first, then Ry, then Rx. Rotations do not commute,
        // so reordering changes the result. With all angles zero, R is the identity.
        CommonOps.mult(mRx, mRy, tempXY);
        CommonOps.mult(tempXY, mRz, mR);

        return mR;
    }

    /*
    *求出新的手机在车辆坐标系下的坐标系
    * @param mR：旋转矩阵
    * @param rawAccelerometer：手机坐标系下的重力加速度矢量
    * @return 车辆坐标系下的重力加速度矢量

    */
    public static float[] calculateAccByNewOrientation (DenseMatrix64F mR, float[] rawAccelerometer) {

        DenseMatrix64F mA = new DenseMatrix64F(3, 1);
        DenseMatrix64F mAn = new DenseMatrix64F(3, 1);

        mA.set(0, 0, rawAccelerometer[0]);
        mA.set(1, 0, rawAccelerometer[1]);
        mA.set(2, 0, rawAccelerometer[2]);

        // Only the first three values of rawAccelerometer are used, and the double results are
        // cast back to float.
        CommonOps.mult(mR, mA, mAn);


        //按照车辆坐标系重新定义坐标系的时候所使用的计算方法
        return new float[]{(float)mAn.get(0, 0), (float)mAn.get(1, 0), (float)mAn.get(2, 0)};
    }

    /**
     * Builds a new R on every call.
     */
    public static float[] getNewAcc (float[] rotateRadian, float[] accelerometerData) {
        DenseMatrix64F mR = calculateR(rotateRadian);
        return calculateAccByNewOrientation(mR, accelerometerData);
    }
}
