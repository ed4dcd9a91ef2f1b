/*
 * Serves one TCP connection per thread: it reads length-prefixed binary frames, appends each raw
 * frame to a per-connection file, parses it with Frame, stores its readings in a relational
 * database and writes back a control frame built from database settings. The top byte of the
 * 32-bit IDD field picks one of three load methods. Each of them, in one transaction, looks up the
 * liczniki row by number, inserts a pomiary row and a batch of scaled wartosci rows, moves the
 * latest-measurement pointers and records newly raised alarms. All threads share one static
 * connection pool; every method borrows its own connection and returns it by closing it in
 * finally.
 */
package lanvezo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import snaq.db.ConnectionPool;
import snaq.db.ConnectionPoolManager;

/**
 * One instance per accepted socket; the static pool is built once, when the class is first
 * initialised, and is shared by all instances.
 */
class LanveZoThread extends Thread {
    /**
     * The connection this thread serves; run closes it in its finally block when the stream ends
     * or an error occurs.
     */
    protected Socket socket = null;
    /**
     * Created once in the static initializer; if that fails the process exits, so the instance
     * methods can assume it is set.
     */
    protected static ConnectionPool pool;
    /**
     * Divisors that turn raw integer header fields into decimal readings. Dividing by 10, 100 or
     * 1000 always terminates, so BigDecimal.divide without a MathContext cannot throw here.
     */
    protected static final BigDecimal DZIESIEC = new BigDecimal(10);
    protected static final BigDecimal STO = new BigDecimal(100);
    protected static final BigDecimal TYSIAC = new BigDecimal(1000);

    /**
     * Stores one frame that was dispatched here because its IDD top byte is 0xC0, reading every
     * field through the Frame.frameWoda layout. Nothing is written when no liczniki row matches
     * the number. Any SQLException rolls back everything written so far for this frame and is
     * logged. Other exceptions are not caught here and reach run.
     */
    public void loadFrameWater(Frame frame) {
        Connection con = null;
        // Milliseconds to wait for a pooled connection; if none comes in time the method gets null
        // and takes the logging branch below.
        long timeout = 3000L;
        try {
            con = pool.getConnection(timeout);
            if (con != null) {
                // Auto-commit is switched off so that the pomiary row, its wartosci rows, the
                // pointer update and the alarm rows are committed or rolled back together.
                con.setAutoCommit(false);
                // getHeaderElement returns an int, so a number with the top bit set comes back
                // negative; masking with 0xFFFFFFFFL gives the unsigned value, e.g. 0xC0000005
                // becomes 3221225477 rather than a negative long.
                long numerLicznika = (frame.getHeaderElement(Frame.frameWoda,"IDD") & 0xFFFFFFFFL);
                // One query returns both the meter id and a fresh measurement id from the
                // sequence, so the new pomiary key is known before any insert.
                PreparedStatement getLicznikId = con.prepareStatement("select li_id, PO_PO_ID_SEQ.nextval po_id from liczniki where li_numer=?");
                getLicznikId.setLong(1, numerLicznika);
                ResultSet licznikiRS = getLicznikId.executeQuery();
                if (licznikiRS.next()) {
                    long licznikId = licznikiRS.getLong("li_id");
                    long pomiarId = licznikiRS.getLong("po_id");
                    PreparedStatement insertPomiary = con.prepareStatement("insert into pomiary(PO_ID, PO_CZAS, PO_LI_ID, PO_PA_ID) values(?, ?, ?, ?) ");
                    // CZAS is an unsigned count of seconds after a fixed base instant; it is
                    // masked like IDD and multiplied by 1000 to get milliseconds, so CZAS 3600
                    // gives a time one hour after the base. The same timestamp is reused for any
                    // alarms raised below.
                    Timestamp czasPomiaru = new Timestamp(Timestamp.valueOf("2011-01-01 00:00:00").getTime() + (frame.getHeaderElement(Frame.frameWoda,"CZAS") & 0xFFFFFFFFL)*1000);
                    insertPomiary.setLong(1, pomiarId);
                    insertPomiary.setTimestamp(2, czasPomiaru);
                    insertPomiary.setLong(3, licznikId);
                    // PO_PA_ID is always 0 for rows inserted here.
                    insertPomiary.setLong(4, 0);
                    insertPomiary.executeUpdate();
                    PreparedStatement insertWartosci = con.prepareStatement("insert into wartosci(WA_WARTOSC, WA_WT_ID, WA_PO_ID)values(?, ?, ?) ");
                    // The measurement id in parameter 3 is set once and stays bound for every
                    // batched row, because JDBC keeps parameter values across addBatch; only the
                    // value and its type id change per row.
                    insertWartosci.setLong(3, pomiarId);
                    // The three counter fields are scaled down by 1000 and stored with type ids 1,
                    // 2 and 3, e.g. a raw 12345 becomes 12.345.
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameWoda,"STAN_LICZ_MECH")).divide(TYSIAC));
                    insertWartosci.setLong(2, 1);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameWoda,"STAN_LICZ_DOD")).divide(TYSIAC));
                    insertWartosci.setLong(2, 2);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameWoda,"STAN_LICZ_UJ")).divide(TYSIAC));
                    insertWartosci.setLong(2, 3);
                    insertWartosci.addBatch();
                    // Temperature and battery voltage are scaled by 10 and stored with type ids 8
                    // and 9; the elect and gas methods use the same ids for the same fields.
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameWoda,"TEMPERATURA")).divide(DZIESIEC));
                    insertWartosci.setLong(2, 8);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameWoda,"NAPIECIE_ZAS_BAT")).divide(DZIESIEC));
                    insertWartosci.setLong(2, 9);
                    insertWartosci.addBatch();
                    // trzeba rozgryźć zakres +127 ; -74 dBm
                    long rssi = frame.getHeaderElement(Frame.frameWoda,"RSSI");
                    float ss;
                    // RSSI is treated as a signed byte in half-units: raw 200 becomes (200 - 256)
                    // / 2 - 74 = -102, and raw 20 becomes 20 / 2 - 74 = -64. The result is stored
                    // with type id 10.
                    if (rssi  >= 128) {
                        ss = ((rssi - 256 )/2f) - 74;
                    } else {
                        ss = rssi/2f - 74;
                    }
                    insertWartosci.setFloat(1, ss);
                    insertWartosci.setLong(2, 10);
                    insertWartosci.addBatch();
                    // All six wartosci rows go to the database in one batch, still inside the open
                    // transaction.
                    insertWartosci.executeBatch();
                    // In an SQL UPDATE the right-hand sides read the values from before the
                    // update, so LI_PRZED_OST_PO_ID receives the old li_po_id while li_po_id
                    // becomes the new measurement id.
                    PreparedStatement updateLiczniki = con.prepareStatement("update liczniki set li_po_id = ?, LI_PRZED_OST_PO_ID= li_po_id where li_id = ?");
                    updateLiczniki.setLong(2, licznikId);
                    updateLiczniki.setLong(1, pomiarId);
                    updateLiczniki.executeUpdate();
                    PreparedStatement insertAlarmy = con.prepareStatement("insert into zgloszone_alarmy (ZA_ID, ZA_LI_ID, ZA_AT_ID, ZA_CZAS_ZGLOSZENIA) values(ZA_ZA_ID_SEQ.nextval, ?, ?, ?)");
                    // The right join keeps the alarmy_typ row whose at_numer equals the alarm
                    // number even when this meter has no reported alarm of that type, in which
                    // case za_at_id comes back null.
                    PreparedStatement checkAlarm = con.prepareStatement("select za_at_id, at_id from zgloszone_alarmy right join alarmy_typ on (za_at_id=at_id  and za_li_id = ?) where at_numer = ?");
                    // Checks the flags ALARM1 to ALARM3; each nonzero flag is looked up by its
                    // number in alarmy_typ.
                    for (int i = 1; i <=3 ; i++) {
                        if (frame.getHeaderElement(Frame.frameWoda,"ALARM"+Integer.toString(i)) != 0) {
                            checkAlarm.setLong(1, licznikId);
                            checkAlarm.setLong(2, i);
                            ResultSet checkAlarmRS = checkAlarm.executeQuery();
                            if (checkAlarmRS.next()) {
                                // The value is read only so that wasNull can be checked: a null
                                // za_at_id means this alarm type is not yet recorded for the
                                // meter, so a row is inserted. An alarm already recorded is not
                                // inserted again.
                                checkAlarmRS.getLong("za_at_id");
                                if (checkAlarmRS.wasNull()) {
                                    insertAlarmy.setLong(1,licznikId);
                                    insertAlarmy.setLong(2,checkAlarmRS.getLong("at_id"));
                                    insertAlarmy.setTimestamp(3, czasPomiaru);
                                    insertAlarmy.executeUpdate();
                                }
                                checkAlarmRS.close();
                            } else {
                                // No alarmy_typ row has this number; the alarm is logged and
                                // skipped, and the transaction still commits.
                                Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "Nie znaleziono w słowniku alarmu nr:" + i,"Nie znaleziono w słowniku alarmu nr:" + i);
                            }
                        }
                    }
                    // Commit happens only when the meter row was found; otherwise no data has been
                    // written and the connection is just closed.
                    con.commit();
                }
            } else {
                Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "Pobrano połącznie null z puli połączeń","Pobrano połącznie null z puli połączeń");
            }

        } catch (SQLException ex) {
            // Rollback failures are ignored so that the original exception is still logged and the
            // connection is still returned.
            try {
               if (con != null) con.rollback();
            } catch (SQLException ex2) {
            }
            Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "SQLException loadFrameWater" + ex.getMessage(),ex);
        } finally {
                try {
                    // With a pooled connection, close hands it back to the pool instead of closing
                    // the physical link.
                    if (con != null) con.close(); // zwrot do puli
                } catch (SQLException ex) {
                }
        }
    }
    /**
     * Same flow as loadFrameWater, used for frames whose IDD top byte is 0xD3. Fields are read
     * through the Frame.frameOthers layout, the CZAS base instant differs, tariff registers are
     * scaled by 100 rather than 1000, the current tariff is stored as an extra value, and only
     * ALARM1 is checked.
     */
    public void loadFrameElect(Frame frame) {
        Connection con = null;
        long timeout = 3000L;
        try {
            con = pool.getConnection(timeout);
            if (con != null) {
                con.setAutoCommit(false);
                long numerLicznika = (frame.getHeaderElement(Frame.frameOthers,"IDD") & 0xFFFFFFFFL);
                PreparedStatement getLicznikId = con.prepareStatement("select li_id, PO_PO_ID_SEQ.nextval po_id from liczniki where li_numer=?");
                getLicznikId.setLong(1, numerLicznika);
                ResultSet licznikiRS = getLicznikId.executeQuery();
                if (licznikiRS.next()) {
                    long licznikId = licznikiRS.getLong("li_id");
                    long pomiarId = licznikiRS.getLong("po_id");
                    PreparedStatement insertPomiary = con.prepareStatement("insert into pomiary(PO_ID, PO_CZAS, PO_LI_ID, PO_PA_ID) values(?, ?, ?, ?) ");
                    // Uses a different base instant from the water frames; the CZAS seconds are
                    // masked to unsigned and converted to milliseconds in the same way.
                    Timestamp czasPomiaru = new Timestamp(Timestamp.valueOf("2012-02-16 00:00:00").getTime() + (frame.getHeaderElement(Frame.frameOthers,"CZAS") & 0xFFFFFFFFL)*1000);
                    insertPomiary.setLong(1, pomiarId);
                    insertPomiary.setTimestamp(2, czasPomiaru);
                    insertPomiary.setLong(3, licznikId);
                    insertPomiary.setLong(4, 0);
                    insertPomiary.executeUpdate();
                    PreparedStatement insertWartosci = con.prepareStatement("insert into wartosci(WA_WARTOSC, WA_WT_ID, WA_PO_ID)values(?, ?, ?) ");
                    insertWartosci.setLong(3, pomiarId);
                    // The four tariff registers TARYFA1 to TARYFA4 are divided by 100 and stored
                    // with type ids 4 to 7, e.g. a raw 250 becomes 2.5.
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameOthers,"TARYFA1")).divide(STO));
                    insertWartosci.setLong(2, 4);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameOthers,"TARYFA2")).divide(STO));
                    insertWartosci.setLong(2, 5);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameOthers,"TARYFA3")).divide(STO));
                    insertWartosci.setLong(2, 6);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameOthers,"TARYFA4")).divide(STO));
                    insertWartosci.setLong(2, 7);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameOthers,"TEMPERATURA")).divide(DZIESIEC));
                    insertWartosci.setLong(2, 8);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameOthers,"NAPIECIE_ZAS_BAT")).divide(DZIESIEC));
                    insertWartosci.setLong(2, 9);
                    insertWartosci.addBatch();
                    long rssi = frame.getHeaderElement(Frame.frameOthers,"RSSI");
                    float ss;
                    if (rssi  >= 128) {
                        ss = ((rssi - 256)/2f) - 74;
                    } else {
                        ss = rssi/2f - 74;
                    }
                    insertWartosci.setFloat(1, ss);
                    insertWartosci.setLong(2, 10);
                    insertWartosci.addBatch();
                    // AKTUALNA_TARYFA holds a single-bit mask, which mask2int turns into a tariff
                    // number 1 to 4 stored with type id 11, e.g. 0x04 becomes 3.
                    insertWartosci.setInt(1, mask2int(frame.getHeaderElement(Frame.frameOthers,"AKTUALNA_TARYFA")));
                    insertWartosci.setLong(2, 11);
                    insertWartosci.addBatch();
                    insertWartosci.executeBatch();
                    PreparedStatement updateLiczniki = con.prepareStatement("update liczniki set li_po_id = ?, LI_PRZED_OST_PO_ID= li_po_id where li_id = ?");
                    updateLiczniki.setLong(2, licznikId);
                    updateLiczniki.setLong(1, pomiarId);
                    updateLiczniki.executeUpdate();
                    PreparedStatement insertAlarmy = con.prepareStatement("insert into zgloszone_alarmy (ZA_ID, ZA_LI_ID, ZA_AT_ID, ZA_CZAS_ZGLOSZENIA) values(ZA_ZA_ID_SEQ.nextval, ?, ?, ?)");
                    PreparedStatement checkAlarm = con.prepareStatement("select za_at_id, at_id from zgloszone_alarmy right join alarmy_typ on (za_at_id=at_id  and za_li_id = ?) where at_numer = ?");
                    // Only ALARM1 exists in this layout, so the loop runs once, with i equal to 1.
                    for (int i = 1; i <=1 ; i++) {
                        if (frame.getHeaderElement(Frame.frameOthers,"ALARM"+Integer.toString(i)) != 0) {
                            checkAlarm.setLong(1, licznikId);
                            checkAlarm.setLong(2, i);
                            ResultSet checkAlarmRS = checkAlarm.executeQuery();
                            if (checkAlarmRS.next()) { 
                                checkAlarmRS.getLong("za_at_id");
                                if (checkAlarmRS.wasNull()) {                                        
                                    insertAlarmy.setLong(1,licznikId);
                                    insertAlarmy.setLong(2,checkAlarmRS.getLong("at_id"));
                                    insertAlarmy.setTimestamp(3, czasPomiaru);
                                    insertAlarmy.executeUpdate();
                                }
                                checkAlarmRS.close();
                            } else {
                                Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "Nie znaleziono w słowniku alarmu nr:" + i,"Nie znaleziono w słowniku alarmu nr:" + i);
                            }
                        }
                    }
                    con.commit();
                }
            } else {
                Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "Pobrano połącznie null z puli połączeń","Pobrano połącznie null z puli połączeń");
            }

        } catch (SQLException ex) {
            try {
                if (con != null) con.rollback();
            } catch (SQLException ex2) {
            }
            Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "SQLException loadFrameElec "+ex.getMessage(), ex);
        } finally {
                try {
                    if (con != null) con.close(); // zwrot do puli
                } catch (SQLException ex) {
                }
        }
    }

    /**
     * Same flow as loadFrameElect, used for frames whose IDD top byte is 0xE8. The tariff
     * registers are divided by 1000 instead of 100, and the type ids are 12 to 15 for the
     * registers and 16 for the current tariff.
     */
    public void loadFrameGas(Frame frame) {
        Connection con = null;
        long timeout = 3000L;
        try {
            con = pool.getConnection(timeout);
            if (con != null) {
                con.setAutoCommit(false);
                long numerLicznika = (frame.getHeaderElement(Frame.frameOthers,"IDD") & 0xFFFFFFFFL);
                PreparedStatement getLicznikId = con.prepareStatement("select li_id, PO_PO_ID_SEQ.nextval po_id from liczniki where li_numer=?");
                getLicznikId.setLong(1, numerLicznika);
                ResultSet licznikiRS = getLicznikId.executeQuery();
                if (licznikiRS.next()) {
                    long licznikId = licznikiRS.getLong("li_id");
                    long pomiarId = licznikiRS.getLong("po_id");
                    PreparedStatement insertPomiary = con.prepareStatement("insert into pomiary(PO_ID, PO_CZAS, PO_LI_ID, PO_PA_ID) values(?, ?, ?, ?) ");
                    Timestamp czasPomiaru = new Timestamp(Timestamp.valueOf("2012-02-16 00:00:00").getTime() + (frame.getHeaderElement(Frame.frameOthers,"CZAS") & 0xFFFFFFFFL)*1000);
                    insertPomiary.setLong(1, pomiarId);
                    insertPomiary.setTimestamp(2, czasPomiaru);
                    insertPomiary.setLong(3, licznikId);
                    insertPomiary.setLong(4, 0);
                    insertPomiary.executeUpdate();
                    PreparedStatement insertWartosci = con.prepareStatement("insert into wartosci(WA_WARTOSC, WA_WT_ID, WA_PO_ID)values(?, ?, ?) ");
                    insertWartosci.setLong(3, pomiarId);
                    // A raw register of 12345 is stored as 12.345 under type id 12; the three
                    // other registers follow the same rule with ids 13 to 15.
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameOthers,"TARYFA1")).divide(TYSIAC));
                    insertWartosci.setLong(2, 12);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameOthers,"TARYFA2")).divide(TYSIAC));
                    insertWartosci.setLong(2, 13);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameOthers,"TARYFA3")).divide(TYSIAC));
                    insertWartosci.setLong(2, 14);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameOthers,"TARYFA4")).divide(TYSIAC));
                    insertWartosci.setLong(2, 15);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameOthers,"TEMPERATURA")).divide(DZIESIEC));
                    insertWartosci.setLong(2, 8);
                    insertWartosci.addBatch();
                    insertWartosci.setBigDecimal(1, new BigDecimal(frame.getHeaderElement(Frame.frameOthers,"NAPIECIE_ZAS_BAT")).divide(DZIESIEC));
                    insertWartosci.setLong(2, 9);
                    insertWartosci.addBatch();
                    long rssi = frame.getHeaderElement(Frame.frameOthers,"RSSI");
                    float ss;
                    if (rssi  >= 128) {
                        ss = ((rssi - 256)/2f) - 74;
                    } else {
                        ss = rssi/2f - 74;
                    }
                    insertWartosci.setFloat(1, ss);
                    insertWartosci.setLong(2, 10);
                    insertWartosci.addBatch();
                    // The same mask-to-number mapping as in loadFrameElect, stored here under type
                    // id 16.
                    insertWartosci.setInt(1, mask2int(frame.getHeaderElement(Frame.frameOthers,"AKTUALNA_TARYFA")));
                    insertWartosci.setLong(2, 16);
                    insertWartosci.addBatch();
                    insertWartosci.executeBatch();
                    PreparedStatement updateLiczniki = con.prepareStatement("update liczniki set li_po_id = ?, LI_PRZED_OST_PO_ID= li_po_id where li_id = ?");
                    updateLiczniki.setLong(2, licznikId);
                    updateLiczniki.setLong(1, pomiarId);
                    updateLiczniki.executeUpdate();
                    PreparedStatement insertAlarmy = con.prepareStatement("insert into zgloszone_alarmy (ZA_ID, ZA_LI_ID, ZA_AT_ID, ZA_CZAS_ZGLOSZENIA) values(ZA_ZA_ID_SEQ.nextval, ?, ?, ?)");
                    PreparedStatement checkAlarm = con.prepareStatement("select za_at_id, at_id from zgloszone_alarmy right join alarmy_typ on (za_at_id=at_id  and za_li_id = ?) where at_numer = ?");
                    for (int i = 1; i <=1 ; i++) {
                        if (frame.getHeaderElement(Frame.frameOthers,"ALARM"+Integer.toString(i)) != 0) {
                            checkAlarm.setLong(1, licznikId);
                            checkAlarm.setLong(2, i);
                            ResultSet checkAlarmRS = checkAlarm.executeQuery();
                            if (checkAlarmRS.next()) { 
                                checkAlarmRS.getLong("za_at_id");
                                if (checkAlarmRS.wasNull()) {                                        
                                    insertAlarmy.setLong(1,licznikId);
                                    insertAlarmy.setLong(2,checkAlarmRS.getLong("at_id"));
                                    insertAlarmy.setTimestamp(3, czasPomiaru);
                                    insertAlarmy.executeUpdate();
                                }
                                checkAlarmRS.close();
                            } else {
                                Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "Nie znaleziono w słowniku alarmu nr:" + i,"Nie znaleziono w słowniku alarmu nr:" + i);
                            }
                        }
                    }
                    con.commit();
                }
            } else {
                Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "Pobrano połącznie null z puli połączeń","Pobrano połącznie null z puli połączeń");
            }

        } catch (SQLException ex) {
            try {
               if (con != null) con.rollback();
            } catch (SQLException ex2) {
            }
            Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "SQLException loadFrameWa", ex);
        } finally {
                try {
                    if (con != null) con.close(); // zwrot do puli
                } catch (SQLException ex) {
                }
        }
    }
    
    static {
        try {
            // The driver class is loaded by name and registered explicitly with DriverManager
            // before the pool opens any connections.
            Class c = Class.forName("oracle.jdbc.OracleDriver");
            Driver driver = (java.sql.Driver)c.newInstance();
            DriverManager.registerDriver(driver);
            // The system property lanvezo.db.url overrides the built-in default JDBC URL.
            String url = System.getProperty("lanvezo.db.url", "jdbc:oracle:thin:@localhost:1521:RCU");
            pool = new ConnectionPool("local", 2, 5, 5, 180000L, url, "meter", "<DB_PASSWORD>");
            // Registers the pooling library's shutdown hook, which releases the pools when the JVM
            // exits.
            ConnectionPoolManager.registerGlobalShutdownHook();
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "ClassNotFoundException podczas ładowania JDBC driver", ex);
            // Without a pool none of the load methods can work, so each driver or pool failure is
            // logged and the whole process exits with status 13.
            System.exit(13);              
        } catch (InstantiationException ex) {
            Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "InstantiationException podczas ładowania JDBC driver", ex);
            System.exit(13);              
        } catch (IllegalAccessException ex) {
            Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "IllegalAccessException podczas ładowania JDBC driver", ex);
            System.exit(13);              
        } catch (SQLException ex) {
            Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, "SQLException podczas ładowania JDBC driver", ex);
            System.exit(13);              
        }        
     }

    public LanveZoThread(Socket socket) {
        // Every handler thread gets the same name.
        super("LanveZoThread");
        this.socket = socket;
    }
    
    @Override
    public void run() {
        // The three streams start as null so that finally closes only the ones actually opened.
        BufferedInputStream in = null;
        BufferedOutputStream fout = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(socket.getInputStream());
            Date now = new Date();
            // Each connection gets its own raw-frame file, named from the accept time in
            // milliseconds and created in the current working directory.
            fout = new BufferedOutputStream(new FileOutputStream("out_" + Long.toString(now.getTime()) + ".dat"));
            out = new BufferedOutputStream(socket.getOutputStream());
            System.out.println("conn acpt");
            // A frame is one length byte NDB (0 to 255) followed by NDB bytes, so at most 256
            // bytes are used and this 512-byte buffer always fits.
            byte[] ramka = new byte[512];
            Frame frame = null;
            int i;
            do {
                // Reads only the length byte; -1 means the peer closed the stream and ends the
                // loop normally.
                i = in.read(ramka,0,1);
                if (i != -1) {
                    int NDB = ramka[0] & 0xFF;
                    // readNBytes blocks until NDB bytes arrive or the stream ends, so a count
                    // below NDB means the stream ended partway through a frame. For example, the
                    // bytes 05 A B C D E give NDB 5, and the whole six-byte frame is logged and
                    // parsed.
                    i = in.readNBytes(ramka,1,NDB);
                    if (i == NDB) {
                        // The raw frame, including its length byte, is written and flushed before
                        // parsing, so it stays in the file even if Frame or a load method throws.
                        fout.write(ramka,0,NDB + 1);
                        fout.flush();
                        frame = new Frame(ramka);
                        // IDD is read through the Frame.frameWoda layout whatever kind of frame
                        // this is, and its top byte then chooses the load method. A number with
                        // any other top byte is not stored, but a control frame is still requested
                        // for it.
                        long numerLicznika = (frame.getHeaderElement(Frame.frameWoda,"IDD") & 0xFFFFFFFFL);
                        if ((numerLicznika & 0xFF000000L) == 0xC0000000L)
                            loadFrameWater(frame);
                        else if ((numerLicznika & 0xFF000000L) == 0xD3000000L)
                            loadFrameElect(frame);
                        else if ((numerLicznika & 0xFF000000L) == 0xE8000000L )
                            loadFrameGas(frame);
                        // The reply is built after the load method returns, on a separate pooled
                        // connection; when generateCtrlFrame returns null, nothing is sent back
                        // for this frame.
                        byte[] ctrl = generateCtrlFrame(numerLicznika);
                        if (ctrl != null) {
                            out.write(ctrl,0,ctrl.length);
                            out.flush();
                        }
                    } else {
                        // A short read ends the session: the exception leaves the loop and finally
                        // closes the file, the streams and the socket.
                        throw new Exception("NDB ramki deklaruje: "+NDB+" bajtów, odczytano natomiast: "+i+" bajtów");
                    }
            }} while (i != -1);
        } catch (IOException e) {
            // Exceptions are printed and end this thread only; other connections and the shared
            // pool carry on.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing happens in order: file, output, input, then socket. Each close swallows its
            // own IOException so that the ones after it still run.
            if(fout != null) try{fout.close();}catch(IOException e){}
            if(out != null) try{out.close();}catch(IOException e){}
            if(in != null) try{in.close();}catch(IOException e){}
            if(socket != null) try {socket.close();} catch(IOException e) {}
        }
    }

    /**
     * Returns the bytes of a control frame for the given unsigned meter number, or null when no
     * connection is obtained, no liczniki row matches or an SQLException occurs. No transaction is
     * started, because the method only reads.
     */
    protected byte[] generateCtrlFrame(long numerLicznika) {
        Connection con = null;
        byte[] ramka = null;
        long timeout = 3000L;
        try {
            con = pool.getConnection(timeout);
            if (con != null) {
                PreparedStatement getLicznikId = con.prepareStatement("select LI_ODCIECIE_MEDIUM, LI_USTAWIONA_TARYFA from liczniki where li_numer=?");
                getLicznikId.setLong(1, numerLicznika);
                ResultSet licznikiRS = getLicznikId.executeQuery();
                if (licznikiRS.next()) {
                    String odciecie = licznikiRS.getString("LI_ODCIECIE_MEDIUM");
                    int taryfa = licznikiRS.getInt("LI_USTAWIONA_TARYFA");
                    // Only the exact string "T" turns the cut flag on; null or any other value
                    // leaves it off. A null LI_USTAWIONA_TARYFA is read by getInt as 0.
                    boolean odciecieL = "T".equals(odciecie);
                    // Numbers with top byte 0xC0 get the water control frame, which carries only
                    // the cut flag. Every other number, including unknown prefixes, gets the
                    // generic frame with both the tariff and the cut flag.
                    if ((numerLicznika & 0xFF000000L) == 0xC0000000L) {
                        Frame f = Frame.createWaterCtrlFrame();
                        f.setCtrlIDD(numerLicznika);
                        f.setCtrlWaterCut(odciecieL);
                        ramka = f.getCtrlAsBytes();
                    } else {
                        Frame f = Frame.createCtrlFrame();
                        f.setCtrlIDD(numerLicznika);
                        f.setCtrlTariff(taryfa);
                        f.setCtrlCut(odciecieL);
                        ramka = f.getCtrlAsBytes();
                    }
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(LanveZoThread.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (con != null) con.close(); // zwrot do puli
            } catch (SQLException ex) {
            }
        }
        return ramka;
    }

    /**
     * Maps a one-hot tariff bit to a tariff number: 0x01, 0x02, 0x04 and 0x08 give 1 to 4, and any
     * other value, including 0 or several bits set, gives 1.
     */
    private int mask2int(int headerElement) {
        if (headerElement == 0x01)
            return 1;
        if (headerElement == 0x02)
            return 2;
        if (headerElement == 0x04)
            return 3;
        if (headerElement == 0x08)
            return 4;
        return 1;
    }

}
