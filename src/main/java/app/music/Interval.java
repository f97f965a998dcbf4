/*
 * Models a musical interval as a scale-step number plus a semitone offset from that major-scale
 * step, and derives its semitone size and an integer id from those two. create builds table
 * entries from a case code, and combine stacks two intervals into a third. setFields is where
 * number, the three quality fields, id and semitones are set, so semitones and id always match
 * number and qualityModifier.
 */
package app.music;

public class Interval {
    public int number;
    /** Index into sharpChars / flatChars */
    public int quality;
    /** Semitone offset from the major scale step */
    public int qualityModifier;
    public int qualityId;
    /** 0 - 22 */
    public int semitones;
    public int id;
    public String label;

    /**
     * The qualityId argument becomes number, and qualityModifier is a case code. Codes 0 and 1
     * keep the major step (quality 0 or 1) and 2 lowers it by one. Code 3 lowers it by one for
     * numbers 1, 4, 5, 8, 11 and 12, and by two otherwise. Any other code raises it by one.
     * Example: create(2, 3, "3") gives number 3, modifier -1 and semitones 4 - 1 = 3.
     */
    public static Interval create(int qualityModifier, int qualityId, String label) {
        Interval interval = new Interval();
        interval.label = label;

        if (qualityModifier == 0) {
            interval.setFields(0, 0, 0, qualityId);
        }
        else if (qualityModifier == 1) {
            interval.setFields(0, 0, 1, qualityId);
        }
        else if (qualityModifier == 2) {
            interval.setFields(-1, 8, 2, qualityId);
        }
        else if (qualityModifier == 3) {
            if (qualityId == 1 || qualityId == 4 || qualityId == 5 || qualityId == 8 || qualityId == 11 || qualityId == 12) {
                // perfect
                interval.setFields(-1, 14, 3, qualityId);
            }
            else {
                interval.setFields(-2, 14, 3, qualityId);
            }
        }
        else { // sharp
            interval.setFields(1, 22, 4, qualityId);
        }

        return interval;
    }

    public char[] sharpChars = { 'J', // default...
                                 'M', // major or perfect
                                 'm', // minor
                                 'd', // diminished
                                 'a' // augmented
                               };
    public char[] flatChars = { 'P', // default...
                                'M', // major or perfect
                                'm', // minor
                                'd', // diminished
                                'a' // augmented
                              };
    /**
     * Semitones of major-scale steps 1 to 13, stored at index number - 1, so number must lie in
     * 1..13 or indexing throws.
     */
    public static final int[] majorScaleSteps = { 0, 2, 4, 5, 7, 9, 11, 12, 14, 16, 17, 19, 21 };

    /**
     * Stacks two intervals: step numbers add with one step shared, so a third plus a third is a
     * fifth, and semitones add. The modifier is the difference from the major step, and setFields
     * recomputes the same semitone total from it. Example: a major third (4) plus a minor third
     * (3) gives number 5 and diff 7 - 7 = 0, a perfect fifth with quality 0. combined may be one
     * of the inputs, because it is written only at the end.
     */
    public static void combine(Interval combined, Interval interval1, Interval interval2) {
        int combinedNumber = interval1.number + interval2.number - 1;
        int combinedSemitone = interval1.semitones + interval2.semitones;
        int combinedDiff = combinedSemitone - majorScaleSteps[combinedNumber - 1];
        boolean perfect = false;
        if (combinedNumber == 1 || combinedNumber == 4 || combinedNumber == 5 || combinedNumber == 8 || combinedNumber == 11 || combinedNumber == 12) {
            // perfect
            perfect = true;
        }
        int qualityModifier = 0;
        int qualityId = 0;
        int quality = 0;
        switch (combinedDiff) {
            case -2: {
                qualityModifier = -2;
                qualityId = 14;
                quality = 3;
                break;
            }
            case -1: {
                qualityModifier = -1;
                qualityId = (perfect) ? 14 : 8;
                quality = (perfect) ? 3 : 2;
                break;
            }
            case 0: {
                qualityModifier = 0;
                qualityId = (perfect) ? 0 : 0;
                quality = (perfect) ? 0 : 1;
                break;
            }
            default: {
                // sharp or flat beyond one step
                qualityModifier = combinedDiff;
                qualityId = (combinedDiff < 0) ? 14 : 22;
                quality = (combinedDiff < 0) ? 3 : 4;
                break;
            }
        }
        combined.setFields(qualityModifier, qualityId, quality, combinedNumber);
    }

    public void setFields(int qualityModifier, int qualityId, int quality, int number) {
        this.qualityModifier = qualityModifier;
        this.qualityId = qualityId;
        this.quality = quality;
        this.number = number;
        // number / 7 is 0 for numbers 1-6 and 1 for numbers 7-13, so ids in the upper range are
        // shifted by 28. Example: qualityId 14 and number 7 give 1 + 14 + 7 + 28 = 50.
        this.id = 1 + qualityId + number + 28 * (number / 7);
        this.semitones = majorScaleSteps[number - 1] + qualityModifier;
    }

    @Override public String toString() {
        return "IntervalT{" + "id=" + id + ", quality=" + quality + ", qualityModifier=" + qualityModifier + ", qualityId=" + qualityId + ", semitones=" + semitones + ", number=" + number + '}';
    }
}
