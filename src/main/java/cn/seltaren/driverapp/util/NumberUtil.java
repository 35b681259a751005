/*
 * Static helpers for summary statistics over double arrays and for turning numbers into plain
 * decimal strings. median, mad, max and min sort the array passed in, so the caller's order is
 * lost; iqr hands the data to Apache Commons Math's DescriptiveStatistics.
 */
package cn.seltaren.driverapp.util;

import java.text.NumberFormat;
import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class NumberUtil {

    /**
     * 计算平均值
     */
    public static double mean(double[] data) {
        double sum = 0;
        for (double datum : data) {
            sum += datum;
        }
        // An empty array gives 0/0, which is NaN.
        return sum / data.length;
    }


    /**
     * 计算方差
     */
    public static double var(double[] data) {
        double sum = 0;
        double ave = 0;
        double sumOfSquares = 0;
        for (double datum : data) {
            sum += datum;
        }
        ave = sum / data.length;
        for (double datum : data) {
            sumOfSquares += (datum - ave) * (datum - ave);
        }

        // Divides by n, not n-1: {1, 2, 3} has mean 2, squared deviations 1+0+1 = 2 and variance
        // 2/3 ≈ 0.667.
        return (sumOfSquares / data.length);
    }

    /**
     * 计算中位数
     */
    public static double median(double[] data) {
        Arrays.sort(data);
        // Odd length takes the middle element; even length averages the two middle ones, e.g. {4,
        // 1, 3, 2} sorts to 1,2,3,4 and gives (2+3)/2 = 2.5. An empty array reads index -1 and
        // throws ArrayIndexOutOfBoundsException.
        if (data.length % 2 == 1) {
            return data[(data.length - 1) / 2];
        } else {
            double lower = data[data.length / 2 - 1];
            double upper = data[data.length / 2];
            return (lower + upper) / 2.0;
        }
    }

    /**
     * MAD绝对中位差
     * 绝对中位差（Median Absolute Deviation）
     */
    public static double mad(double[] data) {
        // Median of the absolute deviations from the median: {1, 2, 3, 4, 100} has median 3,
        // deviations 2,1,0,1,97, whose median is 1, so the single outlier barely moves it.
        double median = median(data);
        double[] devAbs = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            devAbs[i] = Math.abs(data[i] - median);
        }
        return median(devAbs);
    }

    /**
     * max
     */
    public static double max(double[] data) {
        Arrays.sort(data);
        return data[data.length - 1];
    }

    /**
     * min
     */
    public static double min(double[] data) {
        Arrays.sort(data);
        return data[0];
    }

    /**
     * 内四距
     */
    public static double iqr(double[] data) {
        double p75;
        double p25;

        DescriptiveStatistics stats = new DescriptiveStatistics(data);
        p75 = stats.getPercentile(75);
        p25 = stats.getPercentile(25);
        // Difference of the 75th and 25th percentiles as estimated by the library's default
        // percentile method.
        return p75 - p25;
    }


    public static String float2Str(float value) {
        NumberFormat format = NumberFormat.getInstance();
        // Grouping is off, so 12345.5 prints without thousands separators;
        // NumberFormat.getInstance follows the default locale, so the decimal separator can be a
        // comma. 3.14159265f prints as "3.141593".
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(6);
        return format.format(value);
    }

    /**
     * Rounding is half-even, so 2.5 with maxFractionDigits 0 gives "2".
     */
    public static String float2Str(float value,int maxFractionDigits) {
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(value);
    }

    public static String double2Str(double value) {
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(6);
        return format.format(value);
    }

    public static String double2Str(double value,int maxFractionDigits) {
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(value);
    }


}
