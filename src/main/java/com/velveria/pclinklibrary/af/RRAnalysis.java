/*
 * Turns a stream of sampled pulse-wave values into beat-to-beat intervals and grades them for
 * atrial fibrillation across calls, keeping a small confirmation counter in Android
 * SharedPreferences. AFDiagnosis drives the flow. It restores the counter and flag, then calls
 * PrepareRR to find peaks and valleys, estimate sample loss, build and clean intervals and set
 * signalQuality and ppisIhb. It then passes the cleaned intervals to AFAnalysis, which scores the
 * latest window of 11, 15, 19 or 23 intervals as non-AF, unsure, AF or too short. The list and
 * result fields are shared state that PrepareRR rebuilds on every call, so values read from them
 * belong to the latest call only.
 */
package com.velveria.pclinklibrary.af;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each instance reuses its lists between calls, and the counter is keyed by prefsName, so two
 * instances with the same prefsName share one confirmation counter.
 */
public class RRAnalysis {
    /**
     * Used only to open the SharedPreferences file named by prefsName.
     */
    public Context context;
    public String prefsName;

    /**
     * Candidate peaks and valleys in sample order as found by the scan in PrepareRR; mergedPoints
     * starts with the same points and is then thinned by the amplitude check.
     */
    public List<RRPoint> rrPoints;
    /**
     * Gaps detected in the sequence numbers; the count of each is summed into the loss width.
     */
    public List<LossPoint> lossPoints;
    public List<RRPoint> mergedPoints;
    /**
     * Intervals between successive peaks of mergedPoints before any outlier handling;
     * RRIntervalArray_Denoise starts from the same entries and is the list AFAnalysis receives.
     */
    public List<RRInterval> rawIntervals;
    /**
     * One BPWave per input sample, in input order.
     */
    public List<BPWave> BPWaveArray;
    public List<RRInterval> RRIntervalArray_Denoise;
    /**
     * Set by PrepareRR to one of 0.95, 0.85 or 0.70.
     */
    public double signalQuality;
    /**
     * Mean and sample standard deviation of the cleaned intervals; they keep their previous values
     * when a call yields no usable intervals.
     */
    public double rrMean;
    public double rrStd;
    /**
     * Number of cleaned intervals from the last PrepareRR call; AFDiagnosis calls AFAnalysis only
     * when it is positive.
     */
    public int rrCount;
    /**
     * Confirmed AF flag, 0 or 1, restored from and saved to IS_AF by AFDiagnosis.
     */
    public int isAf;
    /**
     * True when more than two of over eleven cleaned intervals fall outside 0.833 to 1.25 times
     * their mean; left unchanged when a call has fewer than two intervals.
     */
    public boolean ppisIhb;

    /**
     * Preference keys; all three values are written as strings, so restorePreference takes its
     * String branch for them.
     */
    public static final String AF_PROB_ACC = "AF_PROB_ACC";
    public static final String IS_AF = "IS_AF";
    public static final String PPIS_IHB = "PPIS_IHB";

    /**
     * Defaults are strings for the same reason: the class of the default picks which
     * SharedPreferences getter restorePreference uses.
     */
    public static final String DEFAULT_AF_PROB_ACC = "0";
    public static final String DEFAULT_IS_AF = "0";
    public static final String DEFAULT_PPIS_IHB = "0";

    /**
     * Only stores its arguments; the work lists stay null until the first PrepareRR call.
     */
    public RRAnalysis(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    /**
     * AFDiagnosis
     * @param sn - sequence numbers of the samples
     * @param wave - wave values
     * @param extremeValue - extreme value
     * @return boolean - true while a suspected AF is being counted
     */
    public boolean AFDiagnosis(List<Integer> sn, List<Integer> wave, List<Integer> extremeValue) {
        // Consecutive suspicious results, stored as the text of a double such as "2.0", which
        // Double.valueOf reads back.
        double diagnosis_CTR;
        int afType; // 0: non AF, 1: AF-Unsure, 2: AF, 3: not enough data

        // Both values are read before PrepareRR runs and written back after the switch, so each
        // call advances the stored state by one step.
        diagnosis_CTR = Double.valueOf(restorePreference(this.context, AF_PROB_ACC, DEFAULT_AF_PROB_ACC).toString());
        isAf = Integer.valueOf(restorePreference(this.context, IS_AF, DEFAULT_IS_AF).toString());

        // Fills the fields read below, including rrCount, RRIntervalArray_Denoise and ppisIhb.
        PrepareRR(sn, wave, extremeValue);

        // With no intervals the result counts as non-AF and resets the counter. A short but
        // non-empty list still reaches AFAnalysis and comes back as 3, which at most lowers a
        // counter of 2 to 1.
        if (rrCount > 0) {
            afType = AFAnalysis(RRIntervalArray_Denoise);
        }
        else {
            afType = 0;
        }

        // The counter moves only among 0, 1 and 2: an unsure or AF result adds one, and a third
        // suspicious result in a row sets isAf and clears the counter. Example: results 1, 2, 1
        // give counters 1, then 2, then isAf 1 with counter 0. For counters 0 to 2, cases 1 and 2
        // behave alike.
        switch (afType) {
            case 0: // Non AF
                // Only a non-AF result clears a confirmed isAf; unsure, AF and too-short results
                // leave it as stored.
                isAf = 0;
                diagnosis_CTR = 0;
                break;
            case 1: // AF-Unsure
                if (diagnosis_CTR == 0) {
                    diagnosis_CTR = 1;
                } else if (diagnosis_CTR == 1) {
                    diagnosis_CTR = 2;
                } else if (diagnosis_CTR == 2) {
                    isAf = 1; // Confirmed AF
                    diagnosis_CTR = 0;
                }
                break;
            case 2: // AF
                if (diagnosis_CTR == 2) {
                    isAf = 1; // Confirmed AF
                    diagnosis_CTR = 0;
                } else {
                    diagnosis_CTR++;
                }
                break;
            case 3: // not enough RR intervals
                if (diagnosis_CTR == 2) {
                    diagnosis_CTR = 1; // Period of AF-Unsure twice, back to AF-Unsure once
                }
                break;
        }

        // Each save is its own synchronous commit; ppisIhb is stored as "1" or "0".
        savePreference(this.context, AF_PROB_ACC, String.valueOf(diagnosis_CTR));
        savePreference(this.context, IS_AF, String.valueOf(isAf));
        savePreference(this.context, PPIS_IHB, ppisIhb ? "1" : "0");

        // True only while one or two suspicious results are pending. The call that confirms AF
        // returns false because it clears the counter, and isAf carries the confirmation instead.
        return ((diagnosis_CTR > 0) && (diagnosis_CTR < 3));
    }

    /**
     * Scores the newest intervals with four measures (diffCv, slopeCv, medianCv and matchRatio)
     * against a threshold set chosen by window length. Returns 0 for non-AF, 1 for unsure, 2 for
     * AF, or 3 when fewer than 11 intervals are given. It reads only getValue of its argument's
     * entries, not the instance fields.
     */
    public int AFAnalysis(List<RRInterval> rrInterval) {
        List<Double> vecRRI = new ArrayList<>(); // RRI
        List<Double> vecDiffRRI = new ArrayList<>(); // SuccessiveDiffs

        int buffersize = rrInterval.size();
        // Window length in intervals; the first branch keeps 11, the others overwrite it with 15,
        // 19 or 23, and every later index limit is derived from it.
        int thr_obs = 11;

        if (buffersize >= 11) {
            // Kept as is when no paired matches are found below, so such a window passes every
            // matchRatio test, the largest thr_matchAf being 4.0.
            double matchRatio = 4.0;
            double thr_std;
            double thr_matchAf;
            double thr_rmssd;
            double thr_ai;
            double thr_er;
            double thr_sfd;
            double thr_matchUnsure;
            double thr_spe;
            double thr_cv;

            // take the latest thr_obs intervals and their successive differences
            if (buffersize >= 11 && buffersize < 15) {
                for (int i = buffersize - 11; i < buffersize; i++) {
                    vecRRI.add(rrInterval.get(i).getValue());
                }
                for (int i = 0; i < 10; i++) {
                    vecDiffRRI.add(vecRRI.get(i + 1) - vecRRI.get(i));
                }

                // thresholds
                thr_std = 0.075;
                thr_matchAf = 2.0;
                thr_rmssd = 0.084;
                thr_ai = 18.0;
                thr_er = 0.015;
                thr_sfd = 0.0748;
                thr_matchUnsure = 1.5;
                thr_spe = 0.032;
                thr_cv = 0.099;
            }
            else if (buffersize >= 15 && buffersize < 19) {
                for (int i = buffersize - 15; i < buffersize; i++) {
                    vecRRI.add(rrInterval.get(i).getValue());
                }
                for (int i = 0; i < 14; i++) {
                    vecDiffRRI.add(vecRRI.get(i + 1) - vecRRI.get(i));
                }

                // thresholds
                thr_std = 0.077;
                thr_matchAf = 3.0;
                thr_rmssd = 0.104;
                thr_ai = 13.2;
                thr_er = 0.021;
                thr_sfd = 0.051000000000000004;
                thr_matchUnsure = 1.9;
                thr_obs = 15;
                thr_cv = 0.11;
                thr_spe = 0.035;
            }
            else if (buffersize >= 19 && buffersize < 23) {
                for (int i = buffersize - 19; i < buffersize; i++) {
                    vecRRI.add(rrInterval.get(i).getValue());
                }
                for (int i = 0; i < 18; i++) {
                    vecDiffRRI.add(vecRRI.get(i + 1) - vecRRI.get(i));
                }

                // thresholds
                thr_matchUnsure = 2.0;
                thr_matchAf = 3.4;
                thr_rmssd = 0.114;
                thr_ai = 10.3;
                thr_er = 0.029;
                thr_sfd = 0.0442;
                thr_obs = 19;
                thr_spe = 0.038;
                thr_cv = 0.122;
                thr_std = 0.078;
            }
            else {
                for (int i = buffersize - 23; i < buffersize; i++) {
                    vecRRI.add(rrInterval.get(i).getValue());
                }
                for (int i = 0; i < 22; i++) {
                    vecDiffRRI.add(vecRRI.get(i + 1) - vecRRI.get(i));
                }

                // thresholds
                thr_rmssd = 0.122;
                thr_matchAf = 4.0;
                thr_spe = 0.041;
                thr_ai = 8.6;
                thr_sfd = 0.0408;
                thr_matchUnsure = 2.3;
                thr_obs = 23;
                thr_er = 0.032;
                thr_cv = 0.123;
                thr_std = 0.078;
            }

            // diffCv is the spread of successive differences relative to the mean interval of the
            // window.
            double diffStd = stdDev(vecDiffRRI);
            double meanRRI = mean(vecRRI);
            double diffCv = diffStd / meanRRI;

            // Entries are rebuilt from plain values with their window position i, which survives
            // sorting and later restores time order for the plateau.
            List<RRInterval> indexedRRI = new ArrayList<>();
            for (int i = 0; i < vecRRI.size(); i++) {
                indexedRRI.add(new RRInterval(vecRRI.get(i), 0, i, 0));
            }

            // bubble sort by value, each entry keeps its original index
            RRInterval swap = new RRInterval();
            List<RRInterval> sortedRRI = new ArrayList<>();
            sortedRRI.addAll(indexedRRI);
            int count = indexedRRI.size();
            for (int pass = 0; pass < count; pass++) {
                for (int j = 0; j < count - 1; j++) {
                    RRInterval left = new RRInterval(sortedRRI.get(j));
                    RRInterval right = new RRInterval(sortedRRI.get(j + 1));
                    if (left.getValue() > right.getValue()) {
                        swap.setValue(left.getValue());
                        swap.setInterval(left.getInterval());
                        swap.setIndex(left.getIndex());
                        left.setValue(right.getValue());
                        left.setInterval(right.getInterval());
                        left.setIndex(right.getIndex());
                        right.setValue(swap.getValue());
                        right.setInterval(swap.getInterval());
                        right.setIndex(swap.getIndex());
                        sortedRRI.set(j, left);
                        sortedRRI.set(j + 1, right);
                    }
                }
            }

            // sorted values centred on the median
            int medianIdx = thr_obs / 2;
            double medianRRI = sortedRRI.get(medianIdx).getValue();
            List<RRInterval> centeredRRI = new ArrayList<>();
            centeredRRI.addAll(sortedRRI);
            // After this loop minCentered is the shortest interval minus the median, never
            // positive, and maxCentered is the longest minus the median, never negative.
            for (int i = 0; i < centeredRRI.size(); i++) {
                RRInterval centered = new RRInterval(centeredRRI.get(i));
                centered.setValue(centered.getValue() - medianRRI);
                centeredRRI.set(i, centered);
            }

            double minCentered = centeredRRI.get(0).getValue();
            // Walks down from the median while above ceil(thr_obs / 4) and stops at the first
            // entry lower than three quarters of minCentered and below -0.05. Example for 11:
            // indices 5 and 4 are tested. With no hit lowIdx ends at 3 and lowStart is 4; with a
            // hit at 4, lowIdx becomes 5 and lowStart 6.
            int lowIdx = medianIdx;
            while (lowIdx > (int) Math.ceil(thr_obs / 4.0)) {
                RRInterval centered = centeredRRI.get(lowIdx);
                if (centered.getValue() < minCentered * 0.75 && centered.getValue() < -0.05) {
                    lowIdx++;
                    break;
                }
                lowIdx--;
            }
            int lowStart = lowIdx + 1;

            int lastIdx = thr_obs - 1;
            double maxCentered = centeredRRI.get(lastIdx).getValue();
            int highIdx;
            // Walks up from the median to ceil(0.75 * thr_obs) - 2, looking for an entry above
            // three quarters of maxCentered and above 0.05. Example for 11: indices 5, 6 and 7 are
            // tested. With no hit highIdx ends at 8 and highEnd is 7, giving a plateau 4 to 7 of
            // four values; a hit at 6 gives highEnd 4.
            for (highIdx = (int) Math.floor(thr_obs / 2.0); highIdx <= (int) Math.ceil(thr_obs * 0.75) - 2; highIdx++) {
                RRInterval centered = centeredRRI.get(highIdx);
                if (centered.getValue() > maxCentered * 0.75 && centered.getValue() > 0.05) {
                    highIdx--;
                    break;
                }
            }
            int highEnd = highIdx - 1;

            // slope variation of the central plateau of the sorted intervals
            List<Double> plateau = new ArrayList<>();
            double slopeCv;
            // The plateau needs at least four entries. Otherwise slopeCv is fixed at 0.1, which
            // passes thr_rmssd and thr_std only in the 11-interval set (0.084 and 0.075).
            if (highEnd - lowStart >= 3) {
                for (int i = lowStart; i <= highEnd; i++) {
                    plateau.add(sortedRRI.get(i).getValue());
                }
                double plateauStd = stdDev(plateau);

                // Scans down from just below the plateau for the first entry that lies far below
                // the median and rises steeply to its upper neighbour; both limits are scaled by
                // thr_ai times plateauStd and by minCentered's share of the range. On a hit start
                // moves to that neighbour, so first is two above the hit; with no hit start ends
                // at -1 and first is 0.
                int start;
                for (start = lowStart - 1; start >= 0; start--) {
                    RRInterval centered = centeredRRI.get(start);
                    RRInterval sorted = sortedRRI.get(start);
                    int next = start + 1;
                    double step = sortedRRI.get(next).getValue() - sorted.getValue();
                    if (centered.getValue() < minCentered / (maxCentered - minCentered) * (thr_ai * plateauStd)
                            && step > minCentered / (minCentered - maxCentered) * (thr_ai * 0.75 * plateauStd)) {
                        start = next;
                        break;
                    }
                }
                int first = start + 1;

                int end;
                // Scans up from index 1 for the first entry far above the median whose step from
                // the entry below is large, with limits scaled by maxCentered's share of the
                // range. A hit at e leaves last at e - 2; with no hit end reaches thr_obs and last
                // is the top index.
                for (end = 1; end < thr_obs; end++) {
                    RRInterval centered = centeredRRI.get(end);
                    RRInterval previous = sortedRRI.get(end - 1);
                    RRInterval current = sortedRRI.get(end);
                    double scale = maxCentered / (maxCentered - minCentered);
                    double step = current.getValue() - previous.getValue();
                    if (centered.getValue() > thr_ai * plateauStd * scale && step > thr_ai * 0.75 * plateauStd * scale) {
                        end--;
                        break;
                    }
                }
                int last = end - 1;

                List<RRInterval> plateauRRI = new ArrayList<>();
                List<Integer> plateauIdx = new ArrayList<>();
                List<Double> plateauSlopes = new ArrayList<>();
                // The sorted range first to last is mapped back to window positions, and sorting
                // those positions puts the kept intervals back in time order.
                for (; first <= last; first++) {
                    plateauIdx.add(sortedRRI.get(first).getIndex());
                }
                List<Integer> sortedIdx = new ArrayList<>();
                sortedIdx.addAll(plateauIdx);
                Collections.sort(sortedIdx);
                for (int i = 0; i < sortedIdx.size(); i++) {
                    plateauRRI.add(new RRInterval(indexedRRI.get(sortedIdx.get(i))));
                }

                // Each slope is the value change between successive kept intervals divided by the
                // gap in window positions, so the change is spread over any dropped intervals.
                // Example: 0.80 at position 2 and 0.86 at position 5 give 0.02.
                int k = 0;
                while (k < plateauRRI.size() - 1) {
                    RRInterval p0 = plateauRRI.get(k);
                    k++;
                    RRInterval p1 = plateauRRI.get(k);
                    plateauSlopes.add((p1.getValue() - p0.getValue()) / (p1.getIndex() - p0.getIndex()));
                }

                double plateauSum = 0.0;
                double slopeStd = stdDev(plateauSlopes);
                for (int i = 0; i < plateauRRI.size(); i++) {
                    plateauSum += plateauRRI.get(i).getValue();
                }
                // slopeCv is the standard deviation of the slopes over the mean kept interval.
                slopeCv = slopeStd / (plateauSum / plateauRRI.size());
            } else {
                slopeCv = 0.1;
            }

            // medians of three successive intervals and their differences
            List<Double> vecRRI_meanD = new ArrayList<>();
            List<Double> vecDiffMeanD = new ArrayList<>();
            // Each of the thr_obs - 2 runs of three consecutive intervals contributes its middle
            // value after sorting. medianCv is the spread of the successive changes of these
            // medians over their mean.
            for (int r = 0; r < thr_obs - 2; r++) {
                List<Double> triple = new ArrayList<>();
                triple.addAll(vecRRI.subList(r, r + 3));
                Collections.sort(triple);
                vecRRI_meanD.add(triple.get(triple.size() / 2));
            }
            for (int r = 0; r < vecRRI_meanD.size() - 1; r++) {
                vecDiffMeanD.add(vecRRI_meanD.get(r + 1) - vecRRI_meanD.get(r));
            }
            double medianCv = stdDev(vecDiffMeanD) / mean(vecRRI_meanD);

            // matches of single and paired successive differences within the tolerance
            double matchTolerance = thr_sfd * meanRRI;
            int singleMatches = 0;
            // Counts every unordered pair of the thr_obs - 1 successive differences that lie
            // within the tolerance of each other; the bounds p < thr_obs - 2 and q < lastIdx
            // together cover indices 0 to thr_obs - 2.
            for (int p = 0; p < thr_obs - 2; p++) {
                for (int q = p + 1; q < lastIdx; q++) {
                    if (Math.abs(vecDiffRRI.get(p) - vecDiffRRI.get(q)) < matchTolerance) {
                        singleMatches++;
                    }
                }
            }
            int pairMatches = 0;
            // Compares each run of two differences starting at p with every later run starting at
            // q, from p + 1 to thr_obs - 3. A pair counts when both members match within the
            // tolerance; q is advanced before the second lookup, so that lookup reads the run's
            // second member.
            for (int p = 0; p < thr_obs - 3; p++) {
                int nextP = p + 1;
                int q = nextP;
                while (q < thr_obs - 2) {
                    double firstDiff = Math.abs(vecDiffRRI.get(p) - vecDiffRRI.get(q));
                    double nextValue = vecDiffRRI.get(nextP);
                    q++;
                    if (Math.max(firstDiff, Math.abs(nextValue - vecDiffRRI.get(q))) < matchTolerance) {
                        pairMatches++;
                    }
                }
            }
            // Example: 12 single and 4 pair matches give 3.0, which meets thr_matchAf in the 11
            // and 15 sets but not 3.4 or 4.0.
            if (pairMatches != 0) {
                matchRatio = (double) singleMatches / pairMatches;
            }

            // The unsure test must pass first, and AF needs all four second thresholds as well, so
            // a result of 2 implies the first four held too. The & operator evaluates every
            // comparison, which on booleans gives the same result as &&.
            if ((slopeCv >= thr_rmssd) & (diffCv >= thr_rmssd) & (medianCv >= thr_er) & (matchRatio >= thr_matchUnsure)) {
                if ((slopeCv >= thr_std) & (diffCv >= thr_cv) & (medianCv >= thr_spe) & (matchRatio >= thr_matchAf)) {
                    return 2;
                }
                return 1;
            }
            return 0;
        }

        // Fewer than 11 intervals returns 3, which AFDiagnosis handles apart from a normal result.
        return 3;
    }

    /**
     * Sample standard deviation with the n - 1 divisor. Example: 0.8, 1.0 and 1.2 give mean 1.0
     * and squared deviations summing to 0.08, so the result is sqrt(0.08 / 2) = 0.2. One value
     * gives NaN from 0.0 / 0, and an empty list gives negative zero.
     */
    public final double stdDev(List<Double> data) {
        double ret = 0;
        double sum = 0;
        int n = data.size();
        for (int i = 0; i < n; i++) {
            sum = sum + data.get(i);
        }
        sum = sum / n;
        double avg = sum;
        for (int j = 0; j < n; j++) {
            ret = ret + (data.get(j) - avg) * (data.get(j) - avg);
        }
        ret = ret / (n - 1);
        return Math.sqrt(ret);
    }

    /**
     * An empty list gives NaN, as 0.0 / 0 in double arithmetic.
     */
    public final double mean(List<Double> data) {
        double sum = 0;
        int n = data.size();
        for (int j = 0; j < n; j++) {
            sum = sum + data.get(j);
        }
        return sum / n;
    }

    /**
     * Rebuilds every work list from the three parallel sample lists, which must be at least as
     * long as sn, and sets rrCount, rrMean, rrStd, signalQuality and ppisIhb. The steps run in a
     * fixed order: extreme scan, sequence-gap count, amplitude thinning, peak-to-peak intervals,
     * and a range filter for interim statistics. Merging and removal then produce
     * RRIntervalArray_Denoise, whose statistics replace the interim ones.
     */
    public void PrepareRR(List<Integer> sn, List<Integer> wave, List<Integer> extremeValue) {
        // Lists are created once and cleared on later calls, so references taken from these fields
        // change contents on the next call.
        if (BPWaveArray == null) {
            BPWaveArray = new ArrayList<>();
            rrPoints = new ArrayList<>();
            mergedPoints = new ArrayList<>();
            lossPoints = new ArrayList<>();
            rawIntervals = new ArrayList<>();
            RRIntervalArray_Denoise = new ArrayList<>();
        } else {
            BPWaveArray.clear();
            rrPoints.clear();
            mergedPoints.clear();
            lossPoints.clear();
            rawIntervals.clear();
            RRIntervalArray_Denoise.clear();
        }
        if (BPWaveArray != null) {
            for (int i = 0; i < sn.size(); i++) {
                BPWave bpWave = new BPWave(sn.get(i), extremeValue.get(i), wave.get(i));
                BPWaveArray.add(bpWave);
            }
        }

        // An empty input leaves rrCount 0 and every other result, including signalQuality and
        // ppisIhb, as the previous call left it.
        rrCount = 0;
        if (BPWaveArray.size() == 0) return;

        // find peaks and valleys around the extreme marks
        int findPeak = 1;
        // The loop stops 13 samples short of the end so that windows after a candidate stay inside
        // the list. Only samples marked 1 start a search. findPeak is 0 after any peak and 1 after
        // any valley, and only the first branch uses it to skip a peak.
        for (int i = 0; i < BPWaveArray.size() - 13; i++) {
            BPWave bPWave = BPWaveArray.get(i);
            if (bPWave.getIsExtreme() == 1) {
                int prevIdx = i - 1;
                if (prevIdx < 0) continue;
                // An unmarked previous sample means a new marked run starts here. The peak
                // candidate is the larger of samples i - 6 and i - 5, a tie going to i - 6.
                if (BPWaveArray.get(prevIdx).getIsExtreme() == 0) {
                    int leftIdx = i - 6;
                    if (leftIdx <= 0) continue;
                    int peakIdx = i - 5;
                    if (peakIdx <= 0) continue;
                    BPWave left = BPWaveArray.get(leftIdx);
                    BPWave right = BPWaveArray.get(peakIdx);
                    int max;
                    if (left.getValue() < right.getValue()) {
                        max = right.getValue();
                    } else {
                        max = left.getValue();
                        peakIdx = leftIdx;
                    }
                    if (peakIdx - 6 < 0) continue;
                    int max_s = max;
                    int min_s1 = max;
                    int min_s2 = max;
                    // The 13-sample window centres on the candidate: min_s1 covers the six samples
                    // before it, and min_s2 covers the candidate and the six after. The test needs
                    // the candidate to be the window maximum with something lower on each side.
                    for (int j = 0; j < 13; j++) {
                        BPWave w = BPWaveArray.get(peakIdx - 6 + j);
                        max_s = maxValue(w, max_s);
                        if (j < 6) {
                            min_s1 = minValue(w, min_s1);
                        } else {
                            min_s2 = minValue(w, min_s2);
                        }
                    }
                    if ((max > min_s1) & (max == max_s) & (max > min_s2)) {
                        if (findPeak == 0) continue;
                        RRPoint hr_peak = new RRPoint(peakIdx, max, true);
                        rrPoints.add(hr_peak);
                        // Jumps ahead so the loop's own increment resumes nine samples later.
                        i = i + 8;
                        findPeak = 0;
                        continue;
                    }
                    // Not a peak, so the run start is tried as a valley: the smaller of samples i
                    // - 2 and i - 1, a tie going to i - 2.
                    BPWave before = BPWaveArray.get(i - 2);
                    BPWave prev = BPWaveArray.get(prevIdx);
                    int min;
                    if (before.getValue() > prev.getValue()) {
                        min = prev.getValue();
                    } else {
                        min = before.getValue();
                        prevIdx = i - 2;
                    }
                    // With the value as every seed, isStableExtreme accepts it only if nothing in
                    // the 13 samples around it is lower and something is higher.
                    if (!isStableExtreme(13, prevIdx, 6, min, min, min)) continue;
                    RRPoint hr_valley = new RRPoint(prevIdx, min, false);
                    rrPoints.add(hr_valley);
                    i = i + 8;
                } else {
                    // Inside a marked run the peak is sought among the eight samples i - 5 down to
                    // i - 12, which needs i of at least 12. The strict comparison keeps the latest
                    // of equal maxima.
                    int searchStart = i - 5;
                    if (searchStart - 7 < 0) continue;
                    int max = BPWaveArray.get(searchStart).getValue();
                    int peakIdx = searchStart;
                    for (int j = 0; j < 8; j++) {
                        int idx = searchStart - j;
                        BPWave w = BPWaveArray.get(idx);
                        if (max < w.getValue()) {
                            max = w.getValue();
                            peakIdx = idx;
                        }
                    }
                    if (peakIdx - 6 < 0) continue;
                    int max_s = max;
                    int min_s1 = max;
                    int min_s2 = max;
                    for (int j = 0; j < 13; j++) {
                        BPWave w = BPWaveArray.get(peakIdx - 6 + j);
                        max_s = maxValue(w, max_s);
                        if (j < 6) {
                            min_s1 = minValue(w, min_s1);
                        } else {
                            min_s2 = minValue(w, min_s2);
                        }
                    }
                    // Same window test as above. On success addPointAndSkip records the peak
                    // whatever findPeak holds, and moves i to the first sample not marked 1 or -1,
                    // which the loop increment then steps past.
                    if ((max > min_s1) & (max > min_s2) & (max == max_s)) {
                        List<Object> result = new ArrayList<>();
                        addPointAndSkip(peakIdx, max, true, bPWave, i, result);
                        i = (Integer) result.get(0);
                        findPeak = 0;
                        continue;
                    }
                    // The valley candidate is the lowest of samples i - 1 down to i - 8, keeping
                    // the latest of equal minima.
                    int min = BPWaveArray.get(prevIdx).getValue();
                    int valleyIdx = prevIdx;
                    for (int j = 0; j < 8; j++) {
                        int idx = prevIdx - j;
                        BPWave w = BPWaveArray.get(idx);
                        if (min > w.getValue()) {
                            min = w.getValue();
                            valleyIdx = idx;
                        }
                    }
                    if (valleyIdx - 6 < 0) continue;
                    if (!isStableExtreme(13, valleyIdx, 6, min, min, min)) continue;
                    List<Object> result = new ArrayList<>();
                    addPointAndSkip(valleyIdx, min, false, bPWave, i, result);
                    i = (Integer) result.get(0);
                }
                findPeak = 1;
            }
        }

        // lost samples from gaps in the 7-bit sequence numbers
        int lossWidth = 0;
        // Sequence numbers are compared two samples apart and taken modulo 128 through the 0x7F
        // mask, so a wrap from 127 to 0 counts as a step of 1. Example: 126 then 2 gives (2 - 126
        // + 128) & 0x7F = 4, meaning 3 missing numbers counted as 6 lost samples.
        for (int i = 0; i < BPWaveArray.size() / 2 - 1; i++) {
            BPWave bw1 = BPWaveArray.get(i * 2);
            BPWave bw2 = BPWaveArray.get(i * 2 + 2);
            int sn_diff = (bw2.getSN() - bw1.getSN() + 128) & (0x7F);
            if (sn_diff > 1) {
                LossPoint loss = new LossPoint(i * 2, ((bw2.getSN() - bw1.getSN() - 1 + 128) & (0x7F)) * 2);
                lossPoints.add(loss);
                lossWidth += loss.getCount();
            }
        }
        // Share of samples not lost; 10 lost out of 200 gives 0.95.
        double BPWaveRatio = 1.0 - (double) lossWidth / BPWaveArray.size();

        if (rrPoints.size() > 0) {
            mergedPoints.addAll(rrPoints);

            // drop peak/valley pairs whose amplitude is far off the neighbouring pair
            int mstate = 0;
            int valleyValue = 0;
            int peakValue = 0;
            int prevValleyValue = 0;
            int peakIdx = 0;
            int prevValleyIdx = 0;
            int valleyIdx = 0;

            for (int i = 0; i < mergedPoints.size(); i++) {
                RRPoint rr = mergedPoints.get(i);
                switch (mstate) {
                    case 0:
                        if (!rr.getIsPeak()) {
                            prevValleyValue = rr.getValue();
                            prevValleyIdx = i;
                            mstate = 1;
                        }
                        break;

                    case 1:
                        if (rr.getIsPeak()) {
                            peakValue = rr.getValue();
                            peakIdx = i;
                            mstate = 2;
                        }
                        break;

                    case 2:
                        if (!rr.getIsPeak()) {
                            valleyValue = rr.getValue();
                            valleyIdx = i;
                            mstate = 3;
                        }
                        break;

                    case 3:
                        if (rr.getIsPeak()) {
                            int amp2 = rr.getValue() - valleyValue;
                            int amp1 = peakValue - prevValleyValue;
                            if (amp2 > amp1 * 3) {
                                // The peak is removed before the valley because it sits at the
                                // higher index. Removing two earlier entries shifts the kept pair
                                // down by two, hence the index adjustments and i -= 2.
                                mergedPoints.remove(peakIdx);
                                mergedPoints.remove(prevValleyIdx);
                                peakValue = rr.getValue();
                                prevValleyValue = valleyValue;
                                prevValleyIdx = valleyIdx - 2;
                                peakIdx = i - 2;
                                i -= 2;
                            } else if (amp1 > amp2 * 3) {
                                // Removing the later pair shifts the next unread point to i - 1,
                                // which i -= 2 plus the loop increment reaches, while the earlier
                                // pair stays as the reference.
                                mergedPoints.remove(i);
                                mergedPoints.remove(valleyIdx);
                                i -= 2;
                            } else {
                                peakValue = rr.getValue();
                                prevValleyValue = valleyValue;
                                prevValleyIdx = valleyIdx;
                                peakIdx = i;
                            }
                            // All three outcomes leave one valley-to-peak pair as the reference
                            // and wait for the next valley.
                            mstate = 2;
                        }
                        break;
                }
            }

            // Intervals join consecutive peaks only, and each value is the sample distance divided
            // by 128. A peak at location 0 cannot open an interval, because a prePeakLoc of 0
            // stands for no earlier peak.
            int prePeakLoc = 0;
            RRInterval rrInterval;
            for (int i = 0; i < mergedPoints.size(); i++) {
                RRPoint curRRPoint = mergedPoints.get(i);
                if (curRRPoint.getIsPeak()) {
                    if (prePeakLoc > 0) {
                        rrInterval = new RRInterval((double) (curRRPoint.getLocation() - prePeakLoc) / 128, curRRPoint.getLocation() - prePeakLoc, curRRPoint.getLocation(), curRRPoint.getLocation());
                        rawIntervals.add(rrInterval);
                    }
                    prePeakLoc = curRRPoint.getLocation();
                }
            }
        }

        List<Double> vecRRI = new ArrayList<>(); // RRI
        int SuccessiveIrregularity = 0;

        // A raw interval is kept when it lies strictly between 0.4 and 1.8 times the previous raw
        // interval, whether or not that one was kept. Each jump past those bounds counts as an
        // irregularity, while a value exactly at a bound is neither kept nor counted. Example:
        // after 0.8, an interval of 1.5 exceeds 1.44, so it is dropped and counted, and the next
        // one is judged against 1.5.
        if (rawIntervals.size() > 0) {
            double curRRI = 0;
            double preRRI = 0;

            for (int i = 0; i < rawIntervals.size(); i++) {
                RRInterval curRRInterval = rawIntervals.get(i);

                curRRI = curRRInterval.getValue();
                if ((preRRI == 0) || ((curRRI < 1.8 * preRRI) && (curRRI > 0.4 * preRRI))) {
                    vecRRI.add(curRRInterval.getValue());
                }

                if ((preRRI > 0) && ((curRRI > 1.8 * preRRI) || (curRRI < 0.4 * preRRI))) {
                    SuccessiveIrregularity++;
                }
                preRRI = curRRInterval.getValue();
            }
        }

        // drop an overly long first interval
        if (vecRRI.size() > 1) {
            // Example: 1.3 before 0.8 exceeds 1.2, so it is removed and counted as one more
            // irregularity.
            if (vecRRI.get(0) > 1.5 * vecRRI.get(1)) {
                vecRRI.remove(0);
                SuccessiveIrregularity++;
            }

            // These interim statistics give the denoise step below its reference mean; with fewer
            // than two kept intervals rrMean keeps its earlier value.
            rrStd = stdDev(vecRRI);
            rrMean = mean(vecRRI);
        }

        rrCount = vecRRI.size();

        // Denoising starts again from the raw intervals, not from the filtered values, and uses
        // rrMean from the filtered set.
        RRIntervalArray_Denoise.addAll(rawIntervals);
        if (RRIntervalArray_Denoise.size() > 0) {
            // If the earlier member of a pair exceeds 1.8 times the mean it is removed, and i--
            // retests the same position. Two neighbours summing under 1.1 times the mean merge
            // into the later one, and the loop then moves past the merged entry. Example with
            // rrMean 0.8: 1.5 exceeds 1.44 and is removed, while 0.3 and 0.5 sum to 0.8, under
            // 0.88, and become one 0.8 interval.
            for (int i = 0; i < RRIntervalArray_Denoise.size() - 1; i++) {
                RRInterval lrmi_prev = RRIntervalArray_Denoise.get(i);
                RRInterval lrmi_cur = RRIntervalArray_Denoise.get(i + 1);

                if (lrmi_prev.getValue() > 1.8 * rrMean) {
                    RRIntervalArray_Denoise.remove(i);
                    i--;
                } else if ((lrmi_prev.getValue() + lrmi_cur.getValue()) < (1.1 * rrMean)) {
                    lrmi_cur.setValue(lrmi_cur.getValue() + lrmi_prev.getValue());
                    lrmi_cur.setInterval(lrmi_cur.getInterval() + lrmi_prev.getInterval());
                    RRIntervalArray_Denoise.remove(i);
                }
            }
            // The loop only tests the earlier member of each pair, so the last interval gets the
            // long-interval check here.
            if (RRIntervalArray_Denoise.size() > 0) {
                RRInterval lrmi_end = RRIntervalArray_Denoise.get(RRIntervalArray_Denoise.size() - 1);
                if (lrmi_end.getValue() > 1.8 * rrMean) {
                    RRIntervalArray_Denoise.remove(RRIntervalArray_Denoise.size() - 1);
                }
            }
        }

        // rrCount, rrMean and rrStd are recomputed from the denoised list, which is what
        // AFDiagnosis hands to AFAnalysis.
        vecRRI.clear();
        for (int lrmi_i = 0; lrmi_i < RRIntervalArray_Denoise.size(); lrmi_i++) {
            RRInterval lrmi = RRIntervalArray_Denoise.get(lrmi_i);
            vecRRI.add(lrmi.getValue());
        }
        rrCount = vecRRI.size();

        if (rrCount > 0) {
            rrStd = stdDev(vecRRI);
            rrMean = mean(vecRRI);
        }

        // The middle tier allows fewer irregularities than the top one. A ratio of 0.88 with two
        // irregularities therefore falls to 0.70.
        if ((rrCount >= 11) & (BPWaveRatio > 0.90) & (SuccessiveIrregularity <= 2)) {
            signalQuality = 0.95;
        } else if ((rrCount >= 11) & (BPWaveRatio > 0.85) & (SuccessiveIrregularity <= 1)) {
            signalQuality = 0.85;
        } else {
            signalQuality = 0.70;
        }

        // Outliers are counted only with more than 11 intervals; with 2 to 11 the count stays 0
        // and ppisIhb becomes false. Example with a mean of 0.8: the limits are 0.6664 and 1.0.
        if (rrCount > 1) {
            int outsideLimitCount = 0;
            double upperLimit = 1.25 * rrMean;
            double lowerLimit = 0.833 * rrMean;
            if (vecRRI.size() > 11) {
                for (int i = 0; i < vecRRI.size(); i++) {
                    if ((vecRRI.get(i) > upperLimit) | (vecRRI.get(i) < lowerLimit)) {
                        outsideLimitCount++;
                    }
                }
            }
            ppisIhb = outsideLimitCount > 2;
        }
    }

    /**
     * Picks the SharedPreferences getter by the exact class of the default. Any exception inside
     * returns the default instead; this includes a ClassCastException when the key holds another
     * type and a NullPointerException from a null default. A default of any other class reaches
     * the RuntimeException.
     */
    public final Object restorePreference(Context context, String preferenceKey, Object preferenceDefaultValue) {
        try {
            if (preferenceDefaultValue.getClass() == Boolean.class) {

                return
                        context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).getBoolean(preferenceKey,
                                (Boolean) preferenceDefaultValue);
            } else if (preferenceDefaultValue.getClass() == Float.class) {

                return
                        context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).getFloat(
                                preferenceKey, (Float) preferenceDefaultValue);
            } else if (preferenceDefaultValue.getClass() == Integer.class) {

                return
                        context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).getInt(
                                preferenceKey, (Integer) preferenceDefaultValue);
            } else if (preferenceDefaultValue.getClass() == Long.class) {

                return
                        context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).getLong(
                                preferenceKey, (Long) preferenceDefaultValue);
            } else if (preferenceDefaultValue.getClass() == String.class) {

                return
                        context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).getString(
                                preferenceKey, (String) preferenceDefaultValue);
            }
        } catch (Exception e) {
            return preferenceDefaultValue;
        }
        throw new RuntimeException("Restore fail");
    }

    //判斷有無低谷
    public final boolean isStableExtreme(int length, int index, int boundary, int min, int max, int value) {
        boolean ret = false;
        int max_s1 = max;
        int min_s1 = min;
        for (int i = 0; i < length; i++) {
            min_s1 = minValue(BPWaveArray.get(index - boundary + i), min_s1);
            max_s1 = maxValue(BPWaveArray.get(index - boundary + i), max_s1);
        }
        if ((value == min_s1) && value < max_s1) ret = true;
        return ret;
    }
    //取waveform中波域最大值
    public final int maxValue(BPWave w, int value) {
        return w.getValue() > value ? w.getValue() : value;
    }
    //在rrPoints中放入高低谷點的index和value，接著跳到下一個點
    public final void addPointAndSkip(int location, int value, boolean peakFlag, BPWave wave, int index, List<Object> result) {
        RRPoint hr = new RRPoint(location, value, peakFlag);
        rrPoints.add(hr);
        while ((wave.getIsExtreme() == 1 || wave.getIsExtreme() == -1)) {
            if (++index < this.BPWaveArray.size())
                wave = this.BPWaveArray.get(index);
            else
                break;
        }
        result.add(index);
        result.add(wave);
    }
    //取waveform中波域最小值
    public final int minValue(BPWave w, int value) {
        return w.getValue() < value ? w.getValue() : value;
    }

    /**
     * Dispatches on the runtime type and commits synchronously, one commit per call. A null value
     * or any other type throws, since instanceof is false for null.
     */
    public final void savePreference(Context context, String preferenceKey, Object preferenceValue) {
        if (preferenceValue instanceof Boolean) {
            context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit().putBoolean(
                    preferenceKey, (Boolean) preferenceValue).commit();
        } else if (preferenceValue instanceof Float) {
            context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit().putFloat(
                    preferenceKey, (Float) preferenceValue).commit();
        } else if (preferenceValue instanceof Integer) {
            context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit().putInt(
                    preferenceKey, (Integer) preferenceValue).commit();
        } else if (preferenceValue instanceof Long) {
            context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit().putLong(
                    preferenceKey, (Long) preferenceValue).commit();
        } else if (preferenceValue instanceof String) {
            context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit().putString(
                    preferenceKey, (String) preferenceValue).commit();
        } else {
            throw new RuntimeException("Save fail");
        }
    }

}
