/*
 * Builds '|'-separated requests for a score server, encodes them and sends them through an
 * HttpConnector, then parses the reply by field number. Each request method stores a pending code
 * of -100, stamps the shared lastRequestTime and sends; the caller then calls the matching poll
 * method repeatedly, which cancels after 30 seconds busy, waits while busy, and otherwise checks
 * type "f" and the message code before reading status "e" (error number in field 4) or "s". Login,
 * ranking and table replies fill the nickname, the key/value lists and the rank table read through
 * the getters. tintPixels and shiftChannel form a separate static image helper.
 */
import javax.microedition.midlet.MIDlet;

public class ServerSession {

    /**
     * Static, so each constructed session overwrites it; it is sent as the i field of every
     * request.
     */
    private static String ggiCode;
    private String baseUrl;
    private HttpConnector connection;
    private String nickname, playerName;
    private String userToken;
    /**
     * Holds -100 while pending, 0 after an "s" reply, the server's number after an "e" reply, -2
     * after a timeout and 40 when a ranking or table reply cannot be parsed.
     */
    private int resultCode;
    
    //List
    private int count, extraCount, ownRank, ownScore;
    /**
     * keys and value are filled only by pollRanking; names, labels, ranks and scores only by
     * pollTable.
     */
    private String names[], labels[], keys[], value[];
    private int ranks[], scores[];
    /**
     * grid holds extraCount integers per table entry; extraValues holds the extras of the player's
     * own entry.
     */
    private int grid[][], extraValues[];
    //Timeout
    public static long lastRequestTime = 0;

    public ServerSession(MIDlet midlet) {

        //Init list
        count = -666666;
        // -666666 marks count, ownRank and ownScore as unset, and getScore returns the same value
        // for an entry it cannot give.
        names = null;
        ranks = null;
        scores = null;
        labels = null;
        grid = null;
        extraCount = 0;
        ownRank = -666666;
        ownScore = -666666;
        extraValues = null;
        value = null;
        keys = null;

        //Jad Info
        baseUrl = midlet.getAppProperty("LeadXPlayerURL");
        ggiCode = midlet.getAppProperty("GGI");

        //Err handling
        if ((baseUrl == null) || (ggiCode == null)) {
            // With either property missing the constructor stops here, so no connector or nickname
            // is created.
            return;
        }

        //Connection dispatcher
        connection = new HttpConnector();

        //Player Info
        nickname = new String("");

        reset();

    }

    public final void setUserToken(String userToken) {
        this.userToken = userToken;
    }
    //Player

    public final void setNickname(String nickname) {
        this.nickname = new String(nickname);
    }

    public final String getNickname() {
        return nickname;
    }
    //Errors

    public final int getResultCode() {
        // Checks the connector before the stored code: busy gives -1 and failed gives -2, so -100
        // shows only once the connector is idle and no poll has stored a result.
        if (connection.isBusy()) {
            return -1;
        }
        if (connection.failed) {
            return -2;
        }
        return resultCode;
    }

    /**
     * Each poll method calls this once 30 seconds pass while busy; zeroing the shared timer and
     * clearing the connector drops the request.
     */
    public final void cancelRequest() {
        lastRequestTime = 0;
        connection.clear();
    }

    /**
     * Like cancelRequest, but closes the connector instead of clearing it.
     */
    public final void closeRequest() {
        lastRequestTime = 0;
        connection.close();
    }

    /**
     * Sends message 11 with the game code, nickname and user token; setUserToken must come first,
     * since concatenating a null token sends the text "null".
     */
    public final void requestLogin(String version) {


        String packet = encode("f|11|i|" + ggiCode + "|n|" + nickname + "|u|" + userToken + "|");

        resultCode = -100;
        lastRequestTime = System.currentTimeMillis();
        connection.send(baseUrl, packet);

    }

    public final void pollLogin() {
        if (connection.isBusy()) {
            // Measured from the last send; e.g. sent at 1000 ms and polled at 31001 ms while still
            // busy, the request is cancelled with code -2.
            if ((System.currentTimeMillis() - lastRequestTime) > 30000) {
                cancelRequest();
                resultCode = -2;
            }
            return;
        }

        if (connection.failed) {
            return;
        }
        if (connection.response == null) {
            return;
        }


        // Field 0 is the text before the first '|' found from position 1, so it is never null.
        String msgType = getField(connection.response, 0);

        if (msgType.compareTo("f") != 0) {
            return;
        }

        String msgCode = getField(connection.response, 1);

        if (msgCode == null) {
            return;
        }

        if (Integer.parseInt(msgCode) != 11) {
            return;
        }

        // Field 2 is not checked; field 3 is the status letter.
        String status = getField(connection.response, 3);

        if (status == null) {
            return;
        }

        //Error Message
        if (status.compareTo("e") == 0) {
            String errorCode = getField(connection.response, 4);
            resultCode = Integer.parseInt(errorCode);

            // Error 5 also carries a nickname in field 6, which replaces the local one.
            if (resultCode == 5) {
                nickname = getField(connection.response, 6);
            }
            return;
        }
        //Success
        if (status.compareTo("s") == 0) {
            resultCode = 0;
        
            // Field 5 of a success reply replaces the nickname that was sent.
            nickname = getField(connection.response, 5);
            
            
        }
    }
    //Ranking

    public final void requestRanking() {

        // Clears the old reply and drops the old keys and values so pollRanking builds fresh lists
        // for message 63.
        connection.clear();

        //Reset list
        value = null;
        keys = null;

        String packet = encode("f|63|i|" + ggiCode + "|u|" + userToken + "|");

        resultCode = -100;
        lastRequestTime = System.currentTimeMillis();
        connection.send(baseUrl, packet);
    }

    public final void pollRanking() {
        if (connection.isBusy()) {
            if ((System.currentTimeMillis() - lastRequestTime) > 30000) {
                cancelRequest();
                resultCode = -2;
            }
            return;
        }

        if (connection.failed) {
            return;
        }
        if (connection.response == null) {
            return;
        }


        String msgType = getField(connection.response, 0);
        if (msgType.compareTo("f") != 0) {
            return;
        }


        String msgCode = getField(connection.response, 1);
        if (msgCode == null) {
            return;
        }

        if (Integer.parseInt(msgCode) != 63) {
            return;
        }

        String status = getField(connection.response, 3);
        if (status == null) {
            return;
        }

        boolean success = false;
        //Error 
        if (status.compareTo("e") == 0) {

            String errorCode = getField(connection.response, 4);
            resultCode = Integer.parseInt(errorCode);

            return;
        }

        if (status.compareTo("s") == 0) {

            resultCode = 0;
            success = true;


        }

        //Result
        if (success && (resultCode == 0)) {

            try {

                int index = 5;

                //Count fields
                int n = -5;
                // Entries start at field 5 as key, value and one skipped field. The loop runs once
                // per '|' plus once for the final miss, so after the decrement n is the pipe count
                // minus 5, then divided by 3; e.g. "f|63|a|s|b|k|v|c|" has 8 pipes, giving (8 - 5)
                // / 3 = 1 entry with key "k" and value "v".
                int position = -1;
                do {
                    position = connection.response.indexOf('|', position + 1);
                    n++;
                } while (position != -1);
                n--;
                n /= 3;

                //Setup and init List
                value = new String[n];
                keys = new String[n];
                for (int i = 0; i < n; i++) {

                    keys[i] = getField(connection.response, index++);
                    value[i] = getField(connection.response, index++);
                    index++;
                }


                // Returning here keeps code 0; only an exception thrown above reaches code 40
                // below.
                return;


            } catch (Exception e) {

            }
            //Malformed response
            resultCode = 40;

            return;
        }

        return;
    }

    //Score
    public final void requestScore(int score, int level, int track) {

        connection.clear();

        String packet = "f|0|i|" + ggiCode + "|u|" + userToken;
       
        // A negative level leaves the "l" field out of the request.
        if (level >= 0) {
            packet += "|l|" + level;
        }
        
        packet += "|t|" + track;     
        
        // setPlayerName must be called first, or the text "null" is sent.
        packet += "|pn|" + playerName;
        
        packet += "|s|" + score + '|';
        packet = encode(packet);

        resultCode = -100;
        lastRequestTime = System.currentTimeMillis();
        connection.send(baseUrl, packet);
    }

    public final void pollScore() {

        if (connection.isBusy()) {
            if ((System.currentTimeMillis() - lastRequestTime) > 30000) {
                cancelRequest();
                resultCode = -2;
            }
            return;
        }

        if (connection.failed) {
            return;
        }
        if (connection.response == null) {
            return;
        }

        String msgType = getField(connection.response, 0);
        if (msgType.compareTo("f") != 0) {
            return;
        }

        String msgCode = getField(connection.response, 1);

        if (Integer.parseInt(msgCode) != 0) {
            return;
        }

        String status = getField(connection.response, 3);

        //Error 
        if (status.compareTo("e") == 0) {

            String errorCode = getField(connection.response, 4);
            resultCode = Integer.parseInt(errorCode);
            return;
        }

        if (status.compareTo("s") == 0) {
           
        
            resultCode = 0;

            // Field 4 may be an "l" tag; its value in field 5 is then stepped over so field 6 is
            // read as the next tag, and an "r" tag there is followed by a numeric field.
            int i = 4;
            String str = getField(connection.response, i++);
            if (str.compareTo("l") == 0) {
                str = getField(connection.response, i++);
                str = getField(connection.response, i++);
            }
            if (str.compareTo("r") == 0) {
                Integer.parseInt(getField(connection.response, i));
            }
        }
    }
    //Score Profile

    public final void requestTable(int level, int page, int track, int extraCount) {

        connection.clear();

        // Message 12 asks for page p of track t, adding the level only when it is at least 0.
        String packet = "f|12|i|" + ggiCode + "|u|" + userToken + "|p|" + page + "|" + "t|" + track + "|";
        if (level >= 0) {
            packet += "l|" + level + "|";
        }
        packet = encode(packet);

        reset();
        resultCode = -100;
        lastRequestTime = System.currentTimeMillis();
        // extraCount tells pollTable how many extra integers follow the score header and each list
        // entry, so it must match what the server sends for this request.
        this.extraCount = extraCount;
        connection.send(baseUrl, packet);
    }

    public final void pollTable() {

        if (connection.isBusy()) {
            if ((System.currentTimeMillis() - lastRequestTime) > 30000) {
                cancelRequest();
                resultCode = -2;
            }
            return;
        }

        if (connection.failed) {
            return;
        }
        if (connection.response == null) {
            return;
        }

        String msgType = getField(connection.response, 0);
        if (msgType.compareTo("f") != 0) {
            return;
        }

        String msgCode = getField(connection.response, 1);

        if (Integer.parseInt(msgCode) != 12) {
            return;
        }

        String status = getField(connection.response, 3);

        boolean success = false;

        //Error Message
        if (status.compareTo("e") == 0) {
            String errorCode = getField(connection.response, 4);
            resultCode = Integer.parseInt(errorCode);
            return;
        }

        if (status.compareTo("s") == 0) {

            resultCode = 0;
            // The table is cleared again before parsing, so a parse that throws leaves it unset
            // with code 40.
            reset();
            success = true;
        }

        //Result
        if (success) {
            try {
                int i = 4;
                String response = connection.response;

                // "y" means the reply begins with the player's own entry: rank, one skipped field,
                // score and extraCount extras.
                String str = getField(response, i++);
                int n = 0;
                if (str.compareTo("y") == 0) {
                    ownRank = Integer.parseInt(getField(response, i++));

                    // A negative rank still occupies those 3 + extraCount fields, so i jumps past
                    // them and n starts at -(3 + extraCount) to drop them from the later count;
                    // e.g. with 2 extras i goes from 6 to 10.
                    if (ownRank < 0) {
                        ownRank = -666666;
                        ownScore = -666666;
                        extraValues = null;
                        i = i + 2 + extraCount;
                        n = -(3 + extraCount);
                    } else {
                        // The field after the rank is skipped; the score comes next.
                        i++;
                        ownScore = Integer.parseInt(getField(response, i++));
                        
                        //Extra Data

                        if (extraCount > 0) {
                            extraValues = new int[extraCount];
                        }
                        for (int ww = 0; ww < extraCount; ww++) {
                            extraValues[ww] = Integer.parseInt(getField(response, i++));
                        }
                        
                    }

                } else if (str.compareTo("n") != 0) {
                    // Any tag other than "y" or "n" leaves code 0 with the table still unset.
                    return;
                }

                //Count fields
                int position = response.indexOf('|', 1);
                while (position != -1) {
                    
                    n++;
                    
                    position = response.indexOf('|', position + 1);
                }
                n -= 4;
                
                // The own entry's 3 + extraCount fields are removed here when it was read.
                if (ownRank >= 0) {
                    n = n - 3 - extraCount;
                }
                count = n / (4 + extraCount);
                               
                // With no entries names stays null, so getItemCount reports -1, not 0.
                if (count > 0) {
                    //Setup and init list
                    names = new String[count];
                    ranks = new int[count];
                    scores = new int[count];
                    labels = new String[count];
                    if (extraCount > 0) {
                        grid = new int[count][extraCount];
                    }
                    for (int u = 0; u < count; u++) {
                        ranks[u] = Integer.parseInt(getField(response, i++));
                        names[u] = new String(getField(response, i++));
                        scores[u] = Integer.parseInt(getField(response, i++));
                        labels[u] = new String(getField(response, i++));
                        for (int ee = 0; ee < extraCount; ee++) {
                            grid[u][ee] = Integer.parseInt(getField(response, i++));
                        }
                    }
                }
                return;

            } catch (Exception e) {

            }
            //Malformed response
            resultCode = 40;
            return;
        }

    }

    public final int getOwnRank() {
        return ownRank;
    }

    public final int getOwnScore() {
        return ownScore;
    }

    public final int getItemCount() {
        if (names == null) {
            return -1;
        }
        return count;
    }

    /**
     * Each list getter gives its fallback (null, -1 or -666666) when no table is loaded or the
     * index is not below count.
     */
    public final String getName(int index) {

        String s = null;
        if ((index < count) && (names != null)) {
            s = names[index];
        }
        return s;
    }

    public final int getRank(int index) {
        int i = -1;
        if ((index < count) && (ranks != null)) {
            i = ranks[index];
        }
        return i;
    }

    public final int getScore(int index) {
        int i = -666666;
        if ((index < count) && (scores != null)) {
            i = scores[index];
        }
        return i;
    }

    public final String getLabel(int index) {
        String s = null;
        if ((index < count) && (labels != null)) {
            s = labels[index];
        }
        return s;
    }

    /**
     * Returns the table and own entry to the unset state; System.gc only asks the VM to collect
     * the dropped arrays.
     */
    private void reset() {
        names = null;
        ranks = null;
        scores = null;
        grid = null;
        ownRank = -666666;
        ownScore = -666666;
        extraValues = null;
        count = -666666;
        System.gc();
    }

    private String encode(String s) {

        /*Method to encode a generic input string into a compatible-URL string. 
         Use 6-bit code for mapping: a..z, A..Z, 0..9, '_', '-' */

        byte inbyte = 0;

        byte outbyte;
        int nbyte = 8, outlen, i = 0, j = 0;
        byte[] instring = s.getBytes();

        // One or two spare bytes cover the partial six-bit group, e.g. 3 characters give 24 / 6 +
        // 1 = 5 bytes and 4 give 32 / 6 + 2 = 7.
        outlen = (s.length() * 8) / 6;
        if (((s.length() * 8) % 6) != 0) {
            outlen += 2;
        } else {
            outlen += 1;
        }
        byte[] outstring = new byte[outlen];
        byte tag = 0;
        for (int i2 = 0; i2 < outlen; i2++) {
            outstring[i2] = tag;
        }

        while (i < s.length()) {


            // nbyte counts the current character's unread bits; the low six come out first, and
            // when fewer than 6 remain the next character's bits are shifted above them. E.g. "A"
            // (65) yields 1 and then the leftover 1, so "bb".
            inbyte = (byte) (instring[i] & 0x007F);
            outbyte = (byte) (inbyte >> (8 - nbyte));

            if (nbyte < 6) {

                i++;
                if (i < s.length()) {
                    outbyte |= (byte) (instring[i] << nbyte);
                    nbyte += 2;
                }
            } else {
                nbyte -= 6;


                if (nbyte == 0) {
                    nbyte = 8;
                    i++;
                }
            }

            outbyte &= 0x3F;

            // Maps 0-25 to a-z, 26-51 to A-Z, 52-61 to 0-9, 62 to '_' and 63 to '-'.
            if (outbyte < 26) {
                outbyte += 'a';
            } else if (outbyte < 52) {
                outbyte += 'A' - 26;
            } else if (outbyte < 62) {
                outbyte += '0' - 52;
            } else if (outbyte == 62) {
                outbyte = '_';
            } else {

                outbyte = '-';
            }

            outstring[j++] = outbyte;
        }

        return new String(outstring, 0, j);

    }

    /**
     * Returns the text of field number index, searching for separators from position 1; the last
     * field runs to the end of the string, an empty field gives "" and too few separators give
     * null. E.g. getField("f|12|a", 1) is "12" and index 3 is null.
     */
    private static String getField(String s, int index) {

        int last = 0, previous = index;
        int current = s.indexOf('|', 1);

        while (index > 0) {
            if (last == -1) {
                return null;
            }
            last = current;
            current = s.indexOf('|', last + 1);
            index--;
        }
        if (last == -1) {
            return null;
        }
        if (current == -1) {
            current = s.length();
        }

        //Previous
        if (previous > 0) {
            last++;
        }
        if (last == current) {
            return "";
        }
        if (last > current) {
            return null;
        }

        try {
            
            char[] ac = new char[current - last];
            String s1;
            s.getChars(last, current, ac, 0);
            s1 = new String(ac);
            
            return s1;
            
        } catch (IndexOutOfBoundsException e) {
        }
        return null;
    }

    public final void setPlayerName(String name) {
        this.playerName = new String(name);
    }

    /**
     * Lowers one channel by 5 only when it is above 5, so values 0 to 5 stay; e.g. 0x80 becomes
     * 0x7B and 0x03 stays 0x03.
     */
    private static int shiftChannel(int i, int shift) {

        int c = (i >> shift) & 0xFF;
        if (c > 0x05) {
            c -= 0x05;
        }

        return c << shift;
    }

    /**
     * Works in place on width * height pixels row by row: pixels whose alpha byte is 0 become 0
     * and all others take the current row colour, which darkens by 5 per channel each row while
     * keeping its alpha; e.g. 0xFF808080 becomes 0xFF7B7B7B on the next row.
     */
    public static void tintPixels(int[] pixels, int width, int height, int color) {

        int offset = 0;
        int mode = color;

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {

                if ((pixels[offset + j] & 0xFF000000) == 0) {
                    pixels[offset + j] = 0;
                    continue;
                }
                pixels[offset + j] = mode;
            }

            mode = (mode & 0xFF000000) | shiftChannel(mode, 16) | shiftChannel(mode, 8) | shiftChannel(mode, 0);
            offset += width;
        }

    }

    ServerSession() {
    }
}
