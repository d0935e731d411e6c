import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The game as it starts a second time: the settings record that an earlier start saved is already there. */
public class SeededInit extends Init {
	static int languageIndex;
	static byte soundOff;

	public SeededInit() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(languageIndex);
		out.writeByte(soundOff);
		out.writeByte(0);
		out.writeUTF("GIANA");
		RecordStore store = RecordStore.openRecordStore("Cfg", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}
}
