import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Score table of at most maxRows (name, score) rows, highest first, kept in one record store.
 * Record 1 holds int count, then UTF name and int score per row. Row numbers are 1-based.
 */
public final class HighScores {
	private String storeName;
	private int maxRows;
	private int count;
	private String[] names;
	private int[] scores;

	/**
	 * Loads the table from the store; a missing or unreadable store leaves it empty.
	 */
	public HighScores(String storeName, int maxRows) {
		this.storeName = storeName;
		this.maxRows = maxRows;
		names = new String[maxRows];
		scores = new int[maxRows];
		try {
			RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
			if (recordStore.getNumRecords() != 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
				int n = in.readInt();
				for (int i = 0; i < n && i < maxRows; i++) {
					names[i] = in.readUTF();
					scores[i] = in.readInt();
					count = i + 1;
				}
				in.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {}
	}

	public final int size() {
		return count;
	}

	/**
	 * The place the score would take: after every row with the same or a higher score. 0 when
	 * the table is full and the score would fall off its end.
	 */
	public final int getRank(int score) {
		int i = 0;
		while (i < count && scores[i] >= score) {
			i++;
		}
		return i < maxRows ? i + 1 : 0;
	}

	/**
	 * Inserts the row at its rank; the lowest row drops out of a full table.
	 */
	public final void add(String name, int score) {
		int rank = getRank(score);
		if (rank == 0) {
			return;
		}
		if (count < maxRows) {
			count++;
		}
		for (int i = count - 1; i >= rank; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		names[rank - 1] = name;
		scores[rank - 1] = score;
	}

	public final String getName(int row) {
		return names[row - 1];
	}

	public final int getScore(int row) {
		return scores[row - 1];
	}

	/**
	 * rebuild deletes the store first, so the table lands in record 1 of a fresh store, as
	 * GameScreen.saveConfig does; otherwise record 1 is rewritten in place.
	 */
	public final void save(boolean rebuild) {
		if (rebuild) {
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e) {}
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
			}
			byte[] data = bytes.toByteArray();
			out.close();
			RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {}
	}
}
