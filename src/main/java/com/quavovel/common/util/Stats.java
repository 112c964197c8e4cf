/*
 * Computes summary statistics (count, min, max, total, average, median, sample variance and
 * standard deviation) over a fixed set of doubles, and renders them as a listing, a multi-line
 * stanza or a single line. The constructor keeps the caller's array for order-dependent work
 * (listing, sums) and a sorted copy for order statistics (min, max, median). Every statistic is
 * recomputed on each call rather than cached. A command-line driver reads one integer per line
 * from a file and prints the result.
 */
package com.quavovel.common.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class Stats {
    static Logger logger = Logger.getLogger(Stats.class.getName());
    /**
     * Ascending copy owned by this object, so sorting never reorders the caller's array.
     */
    private final double[] sorted;
    /**
     * Holds the caller's array reference itself, so later changes the caller makes to it show up
     * here but not in the sorted copy.
     */
    private final double[] unsorted;

    public Stats(double[] vals) {
        // Save unsorted version of array
        unsorted = vals;

        // Make a defensive copy and sort it
        sorted = cloneArray(unsorted);
        // Sorting happens once here so that min, max and median can index directly instead of
        // scanning.
        Arrays.sort(sorted);
    }

    private static double[] cloneArray(double[] src) {
        double[] dest = new double[src.length];
        System.arraycopy(src, 0, dest, 0, src.length);
        return dest;
    }

    // Thin wrapper around constructor to convert Vector of Numbers to array
    public Stats(Vector<Number> vals) {
        this(convertVector(vals));
    }

    // Convert Vector of Numbers to primitive array of doubles
    private static double[] convertVector(Vector<Number> vals) {
        double[] doubleVals = new double[vals.size()];
        for (int i = 0; i < vals.size(); i++) {
            Number num = vals.get(i);
            // Any Number subtype is widened through doubleValue, so integers and floats can be
            // mixed in one Vector.
            doubleVals[i] = num.doubleValue();
        }
        return doubleVals;
    }

    public String listing() {
        StringBuffer buffer = new StringBuffer();
        // The first value is written without a leading comma and the rest with one, giving
        // "3.0,1.0,2.0"; an empty array throws here.
        buffer.append(unsorted[0]);
        for (int i = 1; i < unsorted.length; i++) {
            buffer.append("," + unsorted[i]);
        }
        return buffer.toString();
    }

    public int count() {
        return unsorted.length;
    }

    public double min() {
        // An empty input makes this and max throw ArrayIndexOutOfBoundsException, while average
        // returns NaN from 0.0/0.
        return sorted[0];
    }

    public double max() {
        return sorted[sorted.length - 1];
    }

    public double total() {
        double sum = 0;
        for (int i = 0; i < unsorted.length; i++) sum += unsorted[i];
        return sum;
    }

    public double average() {
        return total() / unsorted.length;
    }

    public double median() {
        // With 5 values the middle index is (5-1)/2 = 2; with 4 values the branch below averages
        // indices 1 and 2.
        if (sorted.length % 2 == 1) // odd, return middle value
            return sorted[(sorted.length - 1) / 2];

        // even - return average of middle values
        return (sorted[(sorted.length / 2) - 1] + sorted[sorted.length / 2]) /
            2;
    }

    public double stdDev() {
        return Math.sqrt(variance());
    }

    public double variance() {
        // A single or empty set reports 0.0 because the n-1 divisor below would otherwise be zero.
        if (unsorted.length <= 1)
            return 0.0; // Avoid NaN when only 1 value

        double average = average();
        double totSqDev = 0.0;
        for (int i = 0; i < unsorted.length; i++) {
            double diff = unsorted[i] - average;
            totSqDev += diff * diff;
        }
        // Divides by n-1 (sample variance): for 1, 2, 3 the average is 2, squared deviations sum
        // to 2, and 2/2 gives 1.0.
        return totSqDev / (unsorted.length - 1);
    }

    /**
     * Gathers stats summary on multiple lines.
     *
     * @return String with all stats concatenated
     */
    public String statsStanza() {
        return new StringBuilder()
                .append(" listing=").append(listing()).append("\n")
                .append(" count=").append(count()).append("\n")
                .append(" min=").append(min()).append("\n")
                .append(" max=").append(max()).append("\n")
                .append(" total=").append(total()).append("\n")
                .append(" average=").append(average()).append("\n")
                .append(" median=").append(median()).append("\n")
                .append(" stdDev=").append(stdDev()).append("\n")
                .append(" variance=").append(variance()).toString();
    }

    /**
     * Gathers stats summary on one line.
     *
     * @return String with all stats concatenated
     */
    public String statsLine() {
        // Every field already starts with a space, so each replaced newline leaves two spaces
        // between fields.
        return statsStanza().replace('\n', ' ');
    }    

    // Test driver
    public static void main(String args[]) throws Exception {
        BasicConfigurator.configure();

        Vector<Number> vals = new Vector<Number>();
        // Each line of the file named by the first argument must be a whole integer, since it is
        // parsed with new Integer.
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(args[0])));
        String str = r.readLine();

        // Passing "-v" as the second argument selects the multi-line stanza instead of the single
        // line.
        boolean verbose = (args.length == 2 && args[1].equals("-v"));
        while (str != null) {
            vals.add(new Integer(str));
            str = r.readLine();
        }
        Stats stats = new Stats(vals);
        System.out.println(verbose ? stats.statsStanza() : stats.statsLine());        
    }
}
