/*
 * Plain holder for one block-log row, filled once by the constructor with no checks on its values.
 */
package jp.gartenia.android.ad_blocker;

/**
 * One row of the block log: the blocked name, when (ms), how many times in a row, the query id.
 */
public class CustomCheckDataBlockLog {
    public String text;
    public long time;
    public int count;
    public int call_id;

    public CustomCheckDataBlockLog(String text, long time, int count, int call_id) {
        this.text = text;
        this.time = time;
        this.count = count;
        this.call_id = call_id;
    }
}
