/*
 * Keeps the game's data in a record store named "a", opening and closing it around each read or
 * write. On first use it creates three records: a four-byte record, a zeroed record for the saved
 * state and an 18-byte table of best times. saveState and loadState copy round, opponent count,
 * player score and the players table into and out of record 2, in the same order.
 */
import javax.microedition.rms.RecordStore;

public class SaveStore {
    private RecordStore store;
    private GameMidlet app;
    private byte[] buffer;

    public SaveStore(GameMidlet app) {
        this.app = app;
        openStore();

        // The store is empty only on first run; record IDs start at 1, so these appends create
        // records 1, 2 and 3.
        if (getRecordCount() == 0) {
            buffer = new byte[] { 2, 2, 0, 0 };
            appendRecord(buffer);
            buffer = null;

            // Three header bytes plus the players table, 3 + 6 × 5 = 33 bytes, the same size
            // saveState writes.
            buffer = new byte[3 + this.app.players.length * this.app.players[0].length];
            for (int i = buffer.length; --i >= 0;) {
                buffer[i] = 0;
            }
            appendRecord(buffer);

            // Nine rounds of two bytes each, all 99, so every round starts with a best time of
            // 9999.
            buffer = new byte[18];
            for (int i = buffer.length; --i >= 0;) {
                buffer[i] = 99;
            }
            appendRecord(buffer);
        }

        closeStore();
    }

    /**
     * Reads the bytes in the order saveState wrote them: round, opponent count, score, then the
     * players table row by row.
     */
    public void loadState() {
        byte[] buffer = readRecord(2);

        int k = 0;
        this.app.currentRound = buffer[k++];
        this.app.opponentCount = buffer[k++];
        this.app.playerScore = buffer[k++];

        for (int i = 0; i < this.app.players.length; ++i) {
            for (int j = 0; j < this.app.players[0].length; j++) {
                this.app.players[i][j] = buffer[k++];
            }

        }

        buffer = null;
    }

    public void appendRecord(byte[] data) {
        try {
            store.addRecord(data, 0, data.length);
        } catch (Exception exception) {
        }
    }

    public int getRecordCount() {
        int ret = 0;
        try {
            ret = store.getNumRecords();
        } catch (Exception exception) {
        }
        return ret;
    }

    /**
     * Opens the store for this one write and closes it again; a failed write leaves the record as
     * it was and reports nothing.
     */
    public void writeRecord(byte[] data, int index) {
        openStore();

        try {
            store.setRecord(index, data, 0, data.length);
        } catch (Exception e) {
        }

        closeStore();
    }

    public void openStore() {
        try {
            store = RecordStore.openRecordStore("a", true);
        } catch (Exception e) {
        }
    }

    public void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    public void saveState() {
        byte[] buffer = new byte[3 + this.app.players.length * this.app.players[0].length];
        int k = 0;
        buffer[k++] = (byte) this.app.currentRound;
        buffer[k++] = (byte) this.app.opponentCount;
        buffer[k++] = (byte) this.app.playerScore;
        for (int i = 0; i < this.app.players.length; ++i) {
            for (int j = 0; j < this.app.players[0].length; ++j) {
                buffer[k++] = this.app.players[i][j];
            }

        }

        writeRecord(buffer, 2);
        buffer = null;
    }

    /**
     * Returns null when the record cannot be read, since the allocation and the copy share one try
     * block.
     */
    public byte[] readRecord(int idx) {
        byte[] data = null;

        openStore();

        try {
            data = new byte[store.getRecordSize(idx)];
            store.getRecord(idx, data, 0);
        } catch (Exception e) {
        }
        closeStore();

        return data;
    }
}
