/*
 * Adds a count to Data's result code; the tests read it only after checking SUCCESS.
 */
package com.taldelor.live.chat;

public class GetMemberCountAck extends Data {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
