/*
 * Holds one lap's id, name, notes and distance, and converts it to and from a compact byte array.
 * toBytes and fromBytes share one fixed field order, so the output of one can be read back by the
 * other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class LapRecord {
	public int id;
	public String name;
	public String notes;
	public int distanceKm;
	public int distanceM;

	/**
	 * Starts with empty strings rather than null, so a fresh record can be serialized.
	 */
	public LapRecord(int id) {
		this.id=id;
		this.notes = "";
		this.name = "";
		this.distanceKm = 0;
		this.distanceM = 0;
	}

	public LapRecord(int id, String name, String notes) {
		this.id = id;
		this.name = name;
		this.notes = notes;
		this.distanceKm = 0;
		this.distanceM = 0;
	}

	public final void setDistance(int km, int m) {
		this.distanceKm = km;
		this.distanceM = m;
	}

	public final String toString() {
		return "ID:" + this.id + "\tName:" + this.name + "\nDistance:" + this.distanceKm + "km " + this.distanceM + "m" + "\nNotes:" + this.notes;
	}

	/**
	 * Layout is int id, name and notes as length-prefixed modified UTF-8, then two ints; with
	 * empty strings that totals 4+2+2+4+4 = 16 bytes.
	 */
	public final byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		try {
			out.writeInt(this.id);
			out.writeUTF(this.name);
			out.writeUTF(this.notes);
			out.writeInt(this.distanceKm);
			out.writeInt(this.distanceM);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return  bytes.toByteArray();
	}

	/**
	 * Reads in the same order toBytes writes. On truncated data, fields read before the failure
	 * keep their new values and the rest keep their old ones.
	 */
	public final void fromBytes(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

		try {
			this.id = in.readInt();
			this.name = in.readUTF();
			this.notes = in.readUTF();
			this.distanceKm = in.readInt();
			this.distanceM = in.readInt();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
