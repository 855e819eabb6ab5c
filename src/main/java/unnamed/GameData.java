/*
 * Keeps the player's preferences, score tables and running statistics, and stores each group as
 * one record in its own MIDP record store. Preferences go to "prefs.sav" and statistics to
 * "stats.sav". A list of names with scores taken from the engine goes to "cell_con.sav" or
 * "cell_loc.sav", chosen by engine.menuOpen. Each save serialises its fields with
 * DataOutputStream, then adds record 1 to an empty store or overwrites it, and the matching load
 * reads the fields back in the same order, so each writer and its reader must change together. The
 * constructor copies launch configuration into this object and the engine, and initArrays (or a
 * successful readStats) must run before insertScore, addStat or resetStats touch the arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Implements FrameListener, whose pointTable addStat uses to score type 3 events in mode 1.
 */
public final class GameData implements FrameListener
{
    /**
     * Shared game engine; its mode, defaultCode, menuOpen, nameList and nameScores steer several
     * methods here.
     */
    public GameCanvas2 engine;
    public boolean active;
    public boolean musicOn;
    public boolean vibrateOn;
    public int lives;
    public int difficulty;
    public int score;
    public int bestScore;
    public String playerName;
    public String nickname;
    public String language;
    /**
     * Six mode 0 statistics indexed by event type; index 5 accumulates the points addStat awards.
     */
    public int[] totals;
    /**
     * Seven mode 1 statistics indexed by event type; index 6 accumulates the points addStat
     * awards.
     */
    public int[] counters;
    /**
     * Ten entries in descending order kept by insertScore, paired index by index with
     * topTimeNames.
     */
    public int[] topTimes;
    /**
     * Ten entries in descending order kept by insertScore, paired index by index with highNames.
     */
    public int[] highScores;
    public String[] topTimeNames;
    public String[] highNames;
    public boolean hasSound;
    public boolean hasVibration;
    public boolean autoSave;
    public boolean tutorialDone;
    public int speed;
    public String profileName;
    public String lastMessage;
    public String lastSource;
    public String extraInfo;
    public String note;
    public String statusText;
    public String serverUrl;
    public String deviceId;
    public String countryCode;
    public String tag;
    public String unused;
    public String lastSeenId;
    public String comment;
    public boolean hasBonus;
    public boolean hasHint;
    public boolean hasLocked;
    /**
     * Taken from the engine in the constructor; reset releases everything it holds.
     */
    public ItemQueue audioController;

    public GameData(GameCanvas2 game)
    {
        engine = game;
        audioController = game.audioController;
        // These four strings are written by savePrefs with writeUTF, which throws on null, so they
        // start non-null.
        statusText = "";
        language = "";
        tag = "";
        lastSeenId = "0";
        loadConfig();
    }

    private void loadConfig()
    {
        // A value of "invalid" in any letter case is treated the same as no URL at all.
        serverUrl = AppBase.getConfig("httpURL");
        if(serverUrl != null && serverUrl.toLowerCase().equals("invalid"))
            serverUrl = null;
        String s = AppBase.getConfig("dropArena");
        engine.dropArena = s != null && s.equals("true");
        String s1 = AppBase.getConfig("connected");
        // The menu is enabled only when a server URL exists and "connected" is exactly "true";
        // otherwise tafEnabled is cleared too.
        engine.menuOpen = serverUrl != null && s1 != null && s1.equals("true");
        if(!engine.menuOpen)
            engine.tafEnabled = false;
        deviceId = AppBase.getConfig("DeviceID");
        countryCode = AppBase.getConfig("CarrierCountryID");
        engine.levelName = AppBase.getConfig("WebsiteURL");
        if(serverUrl == null)
            engine.menuOpen = false;
    }

    public final boolean savePrefs()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // writeUTF cannot take null, so missing names fall back to the engine's defaultCode,
            // or to "" when that is null too.
            if(playerName == null)
                playerName = engine.defaultCode != null ? engine.defaultCode : "";
            if(nickname == null)
                nickname = engine.defaultCode != null ? engine.defaultCode : "";
            dataoutputstream.writeBoolean(musicOn);
            dataoutputstream.writeBoolean(vibrateOn);
            // writeByte keeps only the low 8 bits and loadPrefs reads them back sign-extended, so
            // lives and difficulty survive a save only within -128..127; 200 comes back as -56.
            dataoutputstream.writeByte(lives);
            dataoutputstream.writeByte(difficulty);
            dataoutputstream.writeInt(score);
            dataoutputstream.writeInt(bestScore);
            dataoutputstream.writeUTF(playerName);
            dataoutputstream.writeUTF(nickname);
            dataoutputstream.writeBoolean(hasSound);
            dataoutputstream.writeBoolean(hasVibration);
            dataoutputstream.writeInt(speed);
            dataoutputstream.writeBoolean(autoSave);
            dataoutputstream.writeBoolean(tutorialDone);
            dataoutputstream.writeUTF(language);
            // These four strings get their first values from reset or loadPrefs; while any is
            // null, writeUTF throws and the catch makes savePrefs return false.
            dataoutputstream.writeUTF(comment);
            dataoutputstream.writeUTF(lastMessage);
            dataoutputstream.writeUTF(lastSource);
            dataoutputstream.writeUTF(note);
            dataoutputstream.writeBoolean(hasBonus);
            dataoutputstream.writeBoolean(hasLocked);
            dataoutputstream.writeUTF(statusText);
            dataoutputstream.writeUTF(tag);
            dataoutputstream.writeUTF(lastSeenId);
            byte bytes[] = bytearrayoutputstream.toByteArray();
            RecordStore recordstore;
            // Opening with create set to true makes an empty store on first use, and the first
            // record added to it gets ID 1, which every later save overwrites.
            if((recordstore = RecordStore.openRecordStore("prefs.sav", true)).getNumRecords() == 0)
                recordstore.addRecord(bytes, 0, bytes.length);
            else
                recordstore.setRecord(1, bytes, 0, bytes.length);
            recordstore.closeRecordStore();
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    public final boolean loadPrefs()
    {
        RecordStore recordstore = null;
        try
        {
            // An empty store, including one just created by this open, means nothing was saved, so
            // the method reports false.
            if((recordstore = RecordStore.openRecordStore("prefs.sav", true)).getNumRecords() == 0)
                try
                {
                    recordstore.closeRecordStore();
                    return false;
                }
                catch(Exception exception)
                {
                    return false;
                }
            byte bytes[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // Fields are read in exactly the order savePrefs wrote them; a field added to only one
            // side shifts every later read.
            musicOn = datainputstream.readBoolean();
            vibrateOn = datainputstream.readBoolean();
            lives = datainputstream.readByte();
            difficulty = datainputstream.readByte();
            score = datainputstream.readInt();
            bestScore = datainputstream.readInt();
            playerName = datainputstream.readUTF();
            nickname = datainputstream.readUTF();
            hasSound = datainputstream.readBoolean();
            hasVibration = datainputstream.readBoolean();
            speed = datainputstream.readInt();
            autoSave = datainputstream.readBoolean();
            tutorialDone = datainputstream.readBoolean();
            language = datainputstream.readUTF();
            comment = datainputstream.readUTF();
            lastMessage = datainputstream.readUTF();
            lastSource = datainputstream.readUTF();
            note = datainputstream.readUTF();
            hasBonus = datainputstream.readBoolean();
            hasLocked = datainputstream.readBoolean();
            statusText = datainputstream.readUTF();
            tag = datainputstream.readUTF();
            lastSeenId = datainputstream.readUTF();
            // An empty id becomes "0", the same default the constructor sets.
            if(lastSeenId.length() == 0)
                lastSeenId = "0";
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception ignored) { }
            return true;
        }
        catch(Exception exception)
        {
            // If the open itself failed, recordstore is still null, so closing goes through
            // closeStore; fields read before the failure keep their new values.
            closeStore(recordstore);
            return false;
        }
    }

    /** Closes a store that may not have opened; a failed close is ignored. */
    private static void closeStore(RecordStore recordstore)
    {
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception ignored) { }
    }

    /**
     * Restores preference defaults only; language, statusText, tag, lastSeenId and all statistics
     * arrays are left as they are.
     */
    public final void reset()
    {
        audioController.releaseAll();
        active = false;
        musicOn = true;
        vibrateOn = false;
        lives = 0;
        difficulty = 0;
        score = 0;
        bestScore = 0;
        playerName = engine.defaultCode;
        nickname = engine.defaultCode;
        hasSound = false;
        hasVibration = false;
        autoSave = false;
        tutorialDone = false;
        // Demo mode starts at speed 1, otherwise speed 5.
        if(GameApp.demoMode)
            speed = 1;
        else
            speed = 5;
        lastMessage = "";
        lastSource = "";
        extraInfo = "";
        note = "";
        comment = "";
        hasBonus = false;
        hasLocked = false;
        hasHint = false;
    }

    public final void saveStats()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Layout: profile name, 6 totals, 10 score/name pairs, 7 counters, 10 time/name pairs;
            // readStats depends on these fixed counts.
            dataoutputstream.writeUTF(profileName);
            for(int i = 0; i < 6; i++)
                dataoutputstream.writeInt(totals[i]);

            for(int j = 0; j < 10; j++)
            {
                dataoutputstream.writeInt(highScores[j]);
                dataoutputstream.writeUTF(highNames[j]);
            }

            for(int k = 0; k < 7; k++)
                dataoutputstream.writeInt(counters[k]);

            for(int l = 0; l < 10; l++)
            {
                dataoutputstream.writeInt(topTimes[l]);
                dataoutputstream.writeUTF(topTimeNames[l]);
            }

            byte bytes[] = bytearrayoutputstream.toByteArray();
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("stats.sav", true)).getNumRecords() == 0)
                recordstore.addRecord(bytes, 0, bytes.length);
            else
                recordstore.setRecord(1, bytes, 0, bytes.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    public final boolean loadStats()
    {
        return readStats(false);
    }

    // When flag is set, the stored totals and counters are skipped and the current ones are kept.
    public final boolean readStats(boolean flag)
    {
        RecordStore recordstore = null;
        try
        {
            // On an empty store the finally block still closes it before false is returned.
            if((recordstore = RecordStore.openRecordStore("stats.sav", true)).getNumRecords() == 0)
                return false;
            byte bytes[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            profileName = datainputstream.readUTF();
            if(!flag)
                totals = new int[6];
            // Skipped values are still read so that the stream stays positioned at the high-score
            // table.
            for(int i = 0; i < 6; i++)
                if(!flag)
                    totals[i] = datainputstream.readInt();
                else
                    datainputstream.readInt();

            // The score and time tables are always replaced with fresh arrays, whatever flag is.
            highScores = new int[10];
            highNames = new String[10];
            for(int j = 0; j < 10; j++)
            {
                highScores[j] = datainputstream.readInt();
                highNames[j] = datainputstream.readUTF();
            }

            if(!flag)
                counters = new int[7];
            for(int k = 0; k < 7; k++)
                if(!flag)
                    counters[k] = datainputstream.readInt();
                else
                    datainputstream.readInt();

            topTimes = new int[10];
            topTimeNames = new String[10];
            for(int l = 0; l < 10; l++)
            {
                topTimes[l] = datainputstream.readInt();
                topTimeNames[l] = datainputstream.readUTF();
            }

            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
        finally
        {
            closeStore(recordstore);
        }
    }

    /**
     * Inserts value i into the high-score table when j is 0, or into the time table otherwise. It
     * scans for the first slot whose entry i matches or beats, shifts that slot and the ones below
     * it down one, dropping the last entry, and stores i with the placeholder name "...". Example:
     * scores 500,300,100,... and i = 300 stop at k = 1 because a tie goes ahead of the existing
     * entry, so the old 300 moves to slot 2. Returns the slot, or -1 for a value of 0 or less or
     * one below all ten entries.
     */
    public final int insertScore(int i, int j)
    {
        if(i <= 0)
            return -1;
        int k;
        if(j == 0)
        {
            for(k = 0; k < 10; k++)
            {
                if(i < highScores[k])
                    continue;
                for(int l = 9; l > k; l--)
                {
                    highScores[l] = highScores[l - 1];
                    highNames[l] = highNames[l - 1];
                }

                highScores[k] = i;
                highNames[k] = "...";
                return k;
            }

        } else
        {
            for(k = 0; k < 10; k++)
            {
                if(i < topTimes[k])
                    continue;
                for(int i1 = 9; i1 > k; i1--)
                {
                    topTimes[i1] = topTimes[i1 - 1];
                    topTimeNames[i1] = topTimeNames[i1 - 1];
                }

                topTimes[k] = i;
                topTimeNames[k] = "...";
                return k;
            }

        }
        return -1;
    }

    /**
     * Mode 0 clears the totals, 1 clears the counters, 2 clears both plus the profile name and
     * both tables; any other value only rewrites the store.
     */
    public final void resetStats(int i)
    {
        if(i == 0 || i == 2)
        {
            for(int j = 0; j < totals.length; j++)
                totals[j] = 0;

        }
        if(i == 1 || i == 2)
        {
            for(int k = 0; k < counters.length; k++)
                counters[k] = 0;

        }
        if(i == 2)
        {
            profileName = "";
            // topTimes gets a new array while highScores is reused; topTimeNames and highNames
            // must already exist.
            topTimes = new int[10];
            for(int l = 0; l < 10; l++)
            {
                topTimes[l] = 0;
                topTimeNames[l] = "...";
                highScores[l] = 0;
                highNames[l] = "...";
            }

        }
        // Always persists, so the cleared values replace whatever stats.sav held.
        saveStats();
    }

    public final void addStat(int type, int data, int points)
    {
        // This local shadows the score field, which addStat never changes.
        int score = 0;
        if(engine.mode == 0)
        {
            // Type 2 keeps the maximum and pays only on a new best: with totals[2] = 4 and data =
            // 7, totals[2] becomes 7 and 70 is added to totals[5].
            if(type == 2)
            {
                if(data > totals[type])
                {
                    totals[type] = data;
                    score = 10 * data;
                }
            }
            else
            {
                // Other types accumulate; type 0 pays the caller's points, type 3 pays 30, and the
                // rest pay nothing.
                totals[type] += data;
                if(type == 0)
                    score = points;
                else
                if(type == 3)
                    score = 30;
            }
            totals[5] += score;
            return;
        }
        if(engine.mode == 1)
        {
            // In mode 1, type 0 overwrites its counter and other types accumulate.
            if(type == 0)
                counters[type] = data;
            else
                counters[type] += data;
            if(type == 3)
                score = FrameListener.pointTable[points - 38];
            else
            if(type == 1)
                score = 10;
            // Engine modes other than 0 and 1 record nothing.
            counters[6] += score;
        }
    }

    public final void initArrays()
    {
        totals = new int[6];
        counters = new int[7];
        topTimes = new int[10];
        topTimeNames = new String[10];
        highScores = new int[10];
        highNames = new String[10];
        // resetStats(2) fills the names with "..." and also saves, overwriting any statistics
        // already in stats.sav.
        resetStats(2);
    }

    public final void saveCells()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Leading byte 1 marks the data as present; loadCells treats 0 as empty.
            dataoutputstream.writeByte(1);
            dataoutputstream.writeShort(engine.nameList.size());
            for(int i = 0; i < engine.nameList.size(); i++)
            {
                String s = (String)engine.nameList.elementAt(i);
                // nameScores must hold an Integer at every index of nameList, or the cast or
                // lookup throws and the save is silently skipped.
                int j = ((Integer)engine.nameScores.elementAt(i)).intValue();
                dataoutputstream.writeUTF(s);
                dataoutputstream.writeInt(j);
            }

            byte bytes[] = bytearrayoutputstream.toByteArray();
            RecordStore recordstore;
            // The store follows menuOpen, so data saved in one state is found again only when
            // menuOpen has the same value at load time.
            if(engine.menuOpen)
                recordstore = RecordStore.openRecordStore("cell_con.sav", true);
            else
                recordstore = RecordStore.openRecordStore("cell_loc.sav", true);
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(bytes, 0, bytes.length);
            else
                recordstore.setRecord(1, bytes, 0, bytes.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    public final boolean loadCells()
    {
        RecordStore recordstore = null;
        try
        {
            if(engine.menuOpen)
                recordstore = RecordStore.openRecordStore("cell_con.sav", true);
            else
                recordstore = RecordStore.openRecordStore("cell_loc.sav", true);
            if(recordstore.getNumRecords() == 0)
                return false;
            byte bytes[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // A leading 0 means no list was stored.
            if(datainputstream.readByte() == 0)
                return false;
            // The count is a signed short, matching saveCells' writeShort, so lists longer than
            // 32767 entries do not read back correctly.
            short count = datainputstream.readShort();
            for(int i = 0; i < count; i++)
            {
                // Entries are appended to the engine's lists without clearing them, so loading
                // twice duplicates them, and a failure partway leaves the pairs already read in
                // place.
                engine.nameList.addElement(datainputstream.readUTF());
                engine.nameScores.addElement(new Integer(datainputstream.readInt()));
            }

            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
        finally
        {
            closeStore(recordstore);
        }
    }
}
