package jp.gartenia.android.ad_blocker;

/**
 * One row of the block log: the blocked name, when (ms), how many times in a row, the query id.
 */
public class CustomCheckDataBlockLog {
    public String text;
    public long suuti1;
    public int suuti3;
    public int call_id;

    public CustomCheckDataBlockLog(String text, long suuti1, int suuti3, int call_id) {
        this.text = text;
        this.suuti1 = suuti1;
        this.suuti3 = suuti3;
        this.call_id = call_id;
    }
}
