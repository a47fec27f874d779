import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * RecordStoreUtil
 * Provides a set of helper methods for the saving and loading of simple records
 * held in a RecordStore
 *
 * The routines herein make the assumption that a record store will contain only
 * one item, a single byte array (which store single record identified by
 * a recordID of 1)
 *
 */

public final class RecordStoreUtil {

    public static void saveBytes(byte[] data, String recordStoreName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            int recordNum = 1;
            rs.setRecord(recordNum, data, 0, data.length);
            rs.closeRecordStore();
        } catch (InvalidRecordIDException riex) {
            try {
                rs = RecordStore.openRecordStore(recordStoreName, true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception e) {
                try {
                    rs.closeRecordStore();
                } catch (Exception eex) {
                    System.out.println(e.toString());
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }


    public static void saveInt(int data, String recordStoreName) {
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteArrayOut);
        try {
            stream.writeInt(data);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        saveBytes(byteArrayOut.toByteArray(), recordStoreName);
    }

    public static void saveString(String data, String recordStoreName) {
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteArrayOut);
        try {
            stream.writeUTF(data);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        saveBytes(byteArrayOut.toByteArray(), recordStoreName);
    }

    public static byte[] loadBytes(String recordStoreName) {
        RecordStore rs = null;
        byte[] record = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() > 0) {
                record = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception eex) {
                System.out.println(e.toString());
            }
        }
        return record;
    }


    /**
     * deleteStore
     * Attempts to delete the record store with the specified name.
     * Exceptions are consumed and discarded, potential exceptions are :
     *
     * RecordStoreNotFoundException - if the specified record store does not exist
     * RecordstoreException - - if a different record store - related exception occurred
     *
     * @param recordStoreName
     *
     */

    public static void deleteStore(String recordStoreName) {
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * storeExists
     * checks if a named recordStore exists
     * @param recordStoreName
     * @return true if it exists, else false
     */

    public static boolean storeExists(String recordStoreName) {
        boolean result = false;
        String[] stores = RecordStore.listRecordStores();

        if (stores == null) {
            return false;
        } else {
            for (int s = 0; s < stores.length; s++) {
                if (stores[s].equals(recordStoreName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static int readInt(byte[] data) {
        if (data == null) {
            return 0;
        }

        if (data.length < 4) {
            return 0;
        }

        int result = 0;

        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

        try {
            result = stream.readInt();
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        return result;

    }


    public static String readString(byte[] data) {
        if (data == null) {
            return "";
        }
        String result = "";

        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

        try {
            result = stream.readUTF();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return result;
    }

}
