/*
 * Drives the menus, online screens, name entry, local best-score table and intro of a game on a
 * small canvas, as one Scene whose integer state picks the screen. keyPressed reads state and
 * changes it, update draws whichever screen state names, and both share the list fields cursor,
 * selectedRow, scrollTop and visibleRows. A network action calls startRequest, after which update
 * draws only the loading bar; drawLoadingBar starts run() on a new thread, run builds an '&'
 * separated body, postRequest sends it, and parseTable or parseLoginResponse splits the reply
 * before state becomes resultScreen. Several replies start a follow-up request from inside run,
 * and failures reach the user through setPendingPrompt, whose panel then takes every key. Local
 * best scores live in a record store as five entries of a 6-byte name and an int score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class is used to render the game's various screens.
 * Includes the main menu.
 */
public class OlympicsScreen extends Scene implements Runnable {
    public int initialLevel = 1;
    public int initialRound = 1;
    /**
     * First row of the page asked for by requests 5 and 19. The paging code moves it by 4 and asks
     * for rows pageStart through pageStart + 4, so pageStart 1 asks for rows 1 to 5 and the next
     * page starts at 5.
     */
    public int pageStart = 1;
    public int roundA = 0;
    public int roundB = 0;
    public int ownRank = 0;
    public boolean busy = false;
    /**
     * Filled by request 4 as a pair with levelCodes: levelNames[i] is field 1 and levelCodes[i]
     * field 0 of reply row i, and levelIndex indexes both arrays.
     */
    public String[] levelNames = null;
    public byte[] levelCodes = null;
    public int levelIndex = 0;
    /**
     * Filled by request 14 together with playerTypeIds, field 1 and field 0 of each row.
     * playerTypePick is the index confirmed in the popup on screen 21, while playerTypeOffset is
     * the index the popup currently highlights.
     */
    public String[] playerTypeNames = null;
    public int[] playerTypeIds = null;
    public int playerTypePick = 0;
    public static String nickname = null;
    public String userId = null;
    public String password = null;
    /**
     * Own score and team value from request 6, fields 0 and 2 of its first row; shown on the
     * ranking and rival screens.
     */
    public int myScore = 0;
    public String myTeam = null;
    public int teamCount = 1;
    public int maxEntries = 4;
    /**
     * The player's own type id, from field 6 of the login account row or field 2 of a successful
     * upload reply; handleSelectKey and run compare it with playerTypeIds to find the player's own
     * type.
     */
    public int playerCode = 1;
    public int money = 0;
    public String title = "N/A";
    /**
     * Kind of the current or last request. run, showErrorResponse, drawLoadingBar, drawPromptPanel
     * and the prompt handling in keyPressed all branch on it, and it keeps its value after the
     * request has ended.
     */
    public int requestType = 0;
    /**
     * Read from field 9 of the login account row. It decides whether request 18 runs after login
     * and how handleHomeMenuKey reads cursor values.
     */
    public boolean meetingJoined = false;
    public String meetingName;
    public String subtitle;
    public static final String[] mainMenuItems = {"\u8bad \u7ec3 \u5173", "\u5355\u4eba\u6e38\u620f", "\u8054\u7f51\u6e38\u620f", "\u5e2e \u52a9", "\u9000 \u51fa"};
    public static final String[] loginMenuItems = {"\u7528\u6237\u767b\u5f55", "\u6ce8 \u518c", "\u8fd4 \u56de"};
    public static final String[] playMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u9ad8 \u5206 \u699c", "\u8fd4 \u56de"};
    /**
     * Six entries until request 18 replaces them with seven, placing the meeting name at index 3;
     * handleHomeMenuKey maps cursor values to actions for each of the two layouts.
     */
    public String[] homeMenuItems = {"\u5f00 \u59cb", "\u9053 \u5177 \u5c4b", "\u91d1 \u724c \u699c", "\u9009\u624b\u6392\u540d", "\u4e2a\u4eba\u4fe1\u606f", "\u8fd4 \u56de"};
    public boolean promptShown = false;
    public int scrollPos;
    public static String[] creditLines = {"\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u6e38\u620f\u5f00\u53d1\u90e8", "\u7248 \u6743 \u6240 \u6709", "www.studio.example"};
    /**
     * Number of help pages. Without demoMode the last two menuTitles entries are left out of the
     * count, and update maps the final page to the last helpLines entry.
     */
    public static final int pageCount = GameCanvas.demoMode ? SwimRaceScene.menuTitles.length : SwimRaceScene.menuTitles.length - 2;
    public Sprite cellSprite;
    public Sprite iconSprite;
    public Sprite bodySprite;
    public Sprite headerSprite;
    public Sprite logoSprite = null;
    public Sprite backdropSprite = null;
    public Sprite bannerSprite = null;
    public Sprite stripSprite = null;
    public String sloganText = null;
    public static String appTitle;
    public static String[] vendorLines;
    public int sloganWidth = 0;
    /**
     * Trimmed ASCII nickname built from the name grid; sent as the first value of request 20.
     */
    public String inputText = "";
    /**
     * Set from the key thread when the user cancels a running request. postRequest and run check
     * it between steps and stop without touching state, which keyPressed has already set back to
     * returnScreen.
     */
    public boolean cancelled = false;
    /**
     * True while an item row on screen 25 has been picked but not confirmed; resetScrollState,
     * handleItemKey and a cancelled request clear it again.
     */
    public static boolean useMode = false;
    /**
     * Row of the picked item in itemCosts, itemIds and itemDescriptions, which is the screen row
     * minus the leading no-item row; -1 when nothing is picked.
     */
    public int useIndex = -1;
    /**
     * Value of the confirmed item's field 3, set by handleItemKey; 0 when the race runs without an
     * item.
     */
    public static int speedBonus = 0;
    public String[] itemIds = null;
    public byte statusByte = 0;
    public boolean refreshNeeded = false;
    public static int sportType = 0;
    public static boolean onlineMode = false;
    public static boolean trainingMode = false;
    /**
     * sportType as it was when screen 39 was last left with -7. While it still equals sportType
     * and bestTable is kept, entering 39 skips request 6.
     */
    public byte loadedSport = 0;
    /**
     * True when the last page reply held fewer than 5 rows; it stops paging further down on
     * screens 17 and 21.
     */
    public boolean lastPage = false;
    /**
     * Direction of the last page move, kept so that a cancel or a failed page can undo it: true
     * means pageStart was raised by 4 and is lowered again.
     */
    public boolean scrollDown = false;
    public int playerTypeOffset = 0;
    public boolean connected = false;
    /**
     * Nickname being typed on screen 31: up to 6 values, each a grid cell index plus 1, with 0 for
     * an unused slot. keyPressed allocates it on the first visit to the input.
     */
    public byte[] nameBuffer = null;
    /**
     * returnScreen is used on cancel and failure; resultScreen is the screen after a handled reply.
     */
    public byte returnScreen = 0;
    public byte resultScreen = 0;
    /**
     * Set by startRequest and cleared by drawLoadingBar right before it starts the thread, so the
     * thread for a request is started once, on the first loading frame.
     */
    public boolean needThread = false;
    public boolean loading = false;
    /**
     * Connection of the running request, held in a field so keyPressed can close it from the key
     * thread on cancel; postRequest sets it back to null after a successful close.
     */
    public HttpConnection httpConn = null;
    public String url = GameAppBase.serverUrl;
    public boolean confirmed = false;
    /**
     * Stage of the intro on screen 43, 0 to 3. Each stage runs until scrollPos reaches its end
     * value and then resets scrollPos for the next stage.
     */
    public int introPhase = 0;
    /**
     * Text taken from the request 19 header line at field t - 3, shown in the scrolling bar under
     * the activity table.
     */
    public String detailLine;
    /**
     * Column titles of the activity table from the request 19 header line, with their header x
     * offsets in columnStarts and their value x offsets in columnXs, in the order drawTable takes
     * them.
     */
    public String[] columnTitles = null;
    public int[] columnXs = null;
    public int[] columnStarts = null;
    /**
     * The three rivals of a race. run sorts them by ascending score before request 17, and request
     * 17 or fillDefaultRanking replaces them with the rivals actually shown.
     */
    public static int[] rankScores = new int[3];
    public static String[] rankNames = new String[3];
    /**
     * Ids of the rivals, "0" for rows taken from local data; slot 3 is filled with userId by
     * enterScreen(38) before all four are sorted together.
     */
    public static String[] rankIds = new String[4];
    /**
     * Result table built by enterScreen(38): [0] rank texts 1 to 4, [1] names and [2] scores,
     * ordered with the lowest score first.
     */
    public String[][] rankTable = null;
    public static final int[] rankValueX = {8, 27, 102};
    public static final int[] rankHeaderX = {3, 32, 70};
    public static final String[] rankHeaders = {"\u540d\u6b21", "\u59d3\u540d", "\u6210\u7ee9"};
    public static final int[] itemValueX = {10, 100};
    public static final int[] itemHeaderX = {5, 80};
    public static final String[] itemHeaders = {"\u9053\u5177\u540d\u79f0", "\u6570\u91cf"};
    /**
     * Two display columns for screen 25 built by request 12, each starting with the no-item row,
     * so screen row r refers to entry r - 1 of itemCosts, itemIds and itemDescriptions.
     */
    public String[][] itemTable = null;
    /**
     * Field 0 of each item row, sent by request 15 for the item at useIndex.
     */
    public int[] itemCosts = null;
    /**
     * Current y of the first news line on screen 36. drawScrollingText moves it up and wraps it
     * below the box, and a successful login sets it back to 16.
     */
    public int lineY = 16;
    /**
     * Pixels scrolled in the current scroll phase of drawScrollingText; the phase ends once it
     * reaches one box height.
     */
    public int scrollRemain = 0;
    public boolean scrollBack = false;
    public static final String[] profileLabels = {"\u6635\u79f0", "\u7528\u6237ID", "\u793e\u533a\u5bc6\u7801", "\u91d1\u94b1\u6570", ""};
    public static final int[] priceValueX = {1, 102};
    public static final int[] priceHeaderX = {2, 80};
    public static final String[] priceHeaders = {"\u540d\u79f0", "\u4ef7\u683c"};
    /**
     * Shop columns for screen 23: shopTable holds fields 1 and 2 of each row, and drawShopScreen
     * shows them as name and price.
     */
    public String[][] shopTable = null;
    /**
     * Field 0 of each shop row, the value request 10 sends for the highlighted row.
     */
    public int[] shopPrices = null;
    /**
     * Rows bought since the shop was last loaded; request 11 makes a new array, and drawTable
     * colours marked rows red.
     */
    public boolean[] purchased = null;
    public boolean detailOpen = false;
    public String[] itemDescriptions = null;
    public static final byte[] slotWidths = {8, 60};
    public static final byte[] slotOffsets = {2, 37};
    public static final String[] slotHeaders = {"\u540d\u6b21", "\u59d3\u540d"};
    public boolean slotEmpty = true;
    /**
     * Slide of the level strip on screen 40: 0 moves it right by 5 pixels per frame, 2 moves it
     * left by 5, and 1 means it rests at x 25, the only state in which the medal grid is drawn.
     */
    public byte slideState = 0;
    public int slideX = 0;
    public final int headerMargin;
    public final int headerHeight;
    public static final String[] bestHeaders = {"\u59d3\u540d", "\u6700\u597d\u6210\u7ee9"};
    public static final int[] bestValueX = {7, 100};
    public static final int[] bestHeaderX = {13, 66};
    /**
     * Rival table for screen 39, [0] names and [1] formatted times, three rows. null means it must
     * be downloaded, and drawParticipants sends the player back to 25 while it is null.
     */
    public String[][] bestTable;
    /**
     * Cleared by a successful request 6 on screen 39 and set again by its error reply; it chooses
     * the line shown under the rival table.
     */
    public boolean firstTime;
    public boolean pickingPlayerType;
    public static final String[] rankingHeaders = {"\u540d\u6b21", "\u59d3\u540d", "\u6700\u597d\u6210\u7ee9"};
    public int[] rankingValueX;
    public int[] rankingHeaderX;
    /**
     * Ranking rows for screen 21 from request 5, [column][row]. While null the screen shows help
     * text and no page is fetched.
     */
    public String[][] searchResults;
    /**
     * True when the searched player type is the player's own, so screen 21 shows the player's own
     * line under the table.
     */
    public boolean hasRecord;
    /**
     * Progress of the request: 1 queued, 2 body built, 3 buffer built, 4 connection opened, 5
     * reply stream opened, 6 parsing, 7 header line read, 8 a row read, 9 end of reply found, 10
     * done.
     */
    public int requestStage;
    public String loadingText;
    public String pendingText;
    /**
     * Eight greys from light to dark; drawLoadingBar paints them as eight bands and rotates their
     * order by barPhase each frame.
     */
    public static final int[] barColors = {0xDEDEDE, 0xBDBDBD, 0x8C9AAD, 0x738A9C, 0x526573, 0x314552, 0x213042, 0x101010};
    public int barPhase;
    /**
     * x that centres the name prompt, measured on one of the two prompt texts and used for both.
     */
    public static final int promptX = (canvasWidth - smallFont.stringWidth("\u8f93\u5165\u60a8\u7684\u540d\u5b57")) / 2;
    /**
     * Left x of the typed characters, placing a 48-pixel row in the middle of the canvas.
     */
    public static final byte inputX = (byte) ((canvasWidth - 48) / 2);
    /**
     * Highlighted cell of the 13 by 5 name grid, 0 to 64.
     */
    public int charIndex;
    /**
     * Number of characters typed into the current buffer, 0 to 6.
     */
    public int inputLength;
    /**
     * Screens stored by setPendingPrompt; keyPressed applies one of them when the prompt is closed
     * and may start a follow-up request.
     */
    public byte promptScreen;
    public byte promptReturn;
    public String promptText;
    /**
     * Soft key labels. drawSoftKeys and drawPromptPanel may change them for one frame and always
     * set them back to the defaults from the constructor after drawing.
     */
    public String leftKey;
    public String rightKey;
    public String titleText;
    /**
     * List position shared by all list screens: selectedRow is the highlighted row on screen,
     * scrollTop the first entry shown and cursor the entry index in the whole list; the up and
     * down handling in keyPressed moves them together.
     */
    public int selectedRow;
    public int scrollTop;
    /**
     * Rows a list shows; update sets it each frame and drawTextList and drawTable lower it to the
     * list length, and keyPressed reads it when clamping.
     */
    public int visibleRows;
    public int cursor;
    /**
     * Frame toggles for the blinking scroll arrows in drawTextList and drawTable.
     */
    public byte arrowUpBlink;
    public byte arrowDownBlink;
    public byte marqueeTick;
    public static final int listWidth = canvasWidth - 10;
    public static final int rowHeight = smallFont.getHeight() + 2;
    /**
     * One-element arrays, so drawClippedText can update a scroll position in place. Setting an
     * element to 0 makes the next draw restart that marquee from the right edge.
     */
    public int[] marqueeOffset;
    public int[] marqueeTrack;
    public int[] detailMarquee;
    public byte[] response;
    public String requestBody;
    /**
     * Medal grid for screen 40: row 0 holds three fixed labels and row 1 the values copied by
     * fillMedalGrid; drawGoldRanking draws each row as one column.
     */
    public String[][] gridCells;
    /**
     * Status of the last parsed reply: the code from its first line with 0 for success, or -1
     * before any reply and when a reply ends without an empty line.
     */
    public byte serverCode;
    /**
     * [column][row] result of the last parseTable call whose caller stored it; also read by
     * fillMedalGrid for screen 40.
     */
    public String[][] tableData;
    /**
     * Trimmed second line of the last table reply, its header line.
     */
    public String rawResponse;
    /**
     * Row count from the last header line, the text after its last '&'.
     */
    public int rowCount;
    /**
     * Set by the error reply of request 6 on screen 21 and cleared by its success; chooses between
     * the not-entered line and the player's own score.
     */
    public boolean notEntered;
    /**
     * News lines of the login reply appended without separators; cleared when request 9 is built.
     */
    public String recordText;
    // number of records kept in the record store
    public static final int recordSlots;
    /**
     * Score being checked or inserted into the local table; lower is better, as insertScore orders
     * it.
     */
    public int newScore;
    /**
     * Five local entries of 6 name bytes, each a grid cell value plus 1 with 0 ending the name,
     * kept in the same order as recordScores.
     */
    public byte[][] recordNames;
    /**
     * Scores of the five local entries in ascending order, 0 for an empty slot.
     */
    public int[] recordScores;
    /**
     * Name being typed on screen 42, in the same cell-plus-1 form as nameBuffer.
     */
    public byte[] scoreName;
    /**
     * Index of the record in use, taken from sportType; the record id is recordSlot + 1.
     */
    public int recordSlot;

    static {
        // With one slot, a new store gets a single record.
        recordSlots = 1;
    }

    /**
     * Sets the defaults, queues the image paths in resources, and makes sure the record store
     * holds recordSlots records of empty scores.
     */
    public OlympicsScreen() {
        headerMargin = 8;
        headerHeight = 25;
        bestTable = null;
        firstTime = true;
        pickingPlayerType = false;
        rankingValueX = new int[]{5, 25, 103};
        // Header x offsets for the ranking table: the first at 3, the last right-aligned 2 pixels
        // before listWidth, and the middle centred in the space left after the three header widths
        // and 8 pixels, then moved past the first header.
        rankingHeaderX = new int[]{3, (listWidth - (8 + smallFont.stringWidth(rankingHeaders[0]) + smallFont.stringWidth(rankingHeaders[2]) + smallFont.stringWidth(rankingHeaders[1]))) / 2 + smallFont.stringWidth(rankingHeaders[0]) + 3, listWidth - smallFont.stringWidth(rankingHeaders[2]) - 2};
        searchResults = null;
        hasRecord = false;
        requestStage = 0;
        loadingText = "\u6b63\u5728\u8bbf\u95ee\u793e\u533a ...";
        pendingText = "";
        barPhase = 0;
        charIndex = 0;
        inputLength = 0;
        promptText = "";
        leftKey = "\u786e\u5b9a";
        rightKey = "\u8fd4\u56de";
        titleText = null;
        selectedRow = 0;
        scrollTop = 0;
        visibleRows = 0;
        cursor = 0;
        arrowUpBlink = 0;
        arrowDownBlink = 0;
        marqueeTick = 0;
        marqueeOffset = new int[]{0};
        marqueeTrack = new int[]{1};
        detailMarquee = new int[]{0};
        response = null;
        requestBody = null;
        // Row 0 is the three labels, row 1 starts as placeholders until fillMedalGrid copies real
        // values.
        gridCells = new String[][]{{"\u91d1\u724c", "\u94f6\u724c", "\u94dc\u724c"}, {"\u7a7a", "\u7a7a", "\u7a7a"}};
        serverCode = -1;
        tableData = null;
        rawResponse = null;
        rowCount = 0;
        notEntered = false;
        recordText = "";
        newScore = 0;
        // Five entries of 6 bytes, matching the record layout that loadScores reads.
        recordNames = new byte[5][6];
        recordScores = new int[5];
        scoreName = new byte[6];
        recordSlot = 0;

        resources = new Vector();
        resources.addElement("/font7.png");
        resources.addElement("/arrow.png");
        resources.addElement("/coverBack.png");
        resources.addElement("/icon.png");
        resources.addElement("/logo.png");
        resources.addElement("/LOGO_S40.png");

        if (GameCanvas.demoMode) {
            resources.addElement("/monternet.png");
            resources.addElement("/bbox50.png");
            sloganText = "\u79fb \u52a8 \u4e92 \u8fde  \u65e0 \u9650 \u53ef \u80fd";
            appTitle = "PubCo";
            vendorLines = new String[]{"\u793a\u4f8b\u53d1\u884c\u5546", "\u7cbe\u54c1\u53d1\u884c", "www.publisher.example"};
        }
        try {
            // Opens the store, creating it if missing; only a store without records gets the
            // initial entries, so saved scores survive later starts.
            RecordStore store = RecordStore.openRecordStore("Olympics2", true);
            if (store.getNumRecords() == 0) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bo);
                try {
                    // Writes each entry as 6 name bytes and a 4-byte int, 50 bytes for five
                    // entries, the layout loadScores and saveScores use.
                    for (int i = 0; i < 5; i++) {
                        dos.write(recordNames[i], 0, 6);
                        dos.writeInt(recordScores[i]);
                    }
                } catch (IOException ioe) {
                }

                byte[] scores = bo.toByteArray();
                // Adds recordSlots records, which receive ids 1 to recordSlots and are later
                // addressed as recordSlot + 1.
                for (int i = recordSlots - 1; i >= 0; --i) {
                    store.addRecord(scores, 0, scores.length);
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        System.gc();
    }

    /**
     * Moves the highlight over the 65-cell name grid and edits the given buffer: state 31 passes
     * nameBuffer for the nickname and state 42 passes scoreName for a best score. Up and down move
     * by 13 cells, one grid row, and left and right by one, all wrapping around the 65 cells. Once
     * 6 characters are typed, only the delete and confirm cells stay reachable.
     */
    public void handleNumericInput(byte[] nameBuffer, int keyCode) {
        switch (keyCode) {
            // -7 leaves the nickname input for screen 37; on the score name screen it stores the
            // score with an empty name, because inputLength is cleared before insertScore runs.
            case -7:
                if (state == 31) {
                    state = 37;
                    break;
                }
                if (state == 42) {
                    inputLength = 0;
                    charIndex = 0;
                    insertScore();
                }
                break;

            case -6:
            case -5:
                // 63 is the delete cell, 64 the confirm cell
                if (charIndex == 63) {
                    // Deletes the last character by zeroing its slot; an empty name is left as it
                    // is.
                    if (inputLength > 0) {
                        nameBuffer[inputLength - 1] = 0;
                        --inputLength;
                    }
                    break;
                }
                if (charIndex == 64) {
                    // On screen 42 the score is stored with the name as typed, even an empty one.
                    if (state == 42) {
                        insertScore();
                        return;
                    }
                    // On screen 31 an empty name only raises a prompt that returns to the same
                    // screen on either key.
                    if (inputLength <= 0) {
                        setPendingPrompt(state, state, "\u8f93\u5165\u4e0d\u80fd\u4e3a\u7a7a\uff01\n\u8bf7\u91cd\u65b0\u8f93\u5165");
                    } else if (state == 31) {
                        try {
                            // In state 31 keyPressed passes this same array, so this.nameBuffer
                            // holds the typed cells. encodeChars turns them into ASCII and trim
                            // drops the zero bytes of unused slots, so three typed characters send
                            // a three-character name.
                            inputText = (new String(encodeChars(this.nameBuffer), "UTF-8")).trim();
                        } catch (UnsupportedEncodingException uee) {
                        }
                        // Request 20 goes back to 37 on cancel or failure and shows 37 after the
                        // reply.
                        startRequest((byte) 20, (byte) 37, (byte) 37, "");
                    }
                    return;
                }
                if (inputLength != 6) {
                    // Stores the cell index plus 1, so that 0 can mark an empty slot: cell 0 is
                    // stored as 1.
                    nameBuffer[inputLength] = (byte) charIndex;
                    ++nameBuffer[inputLength];
                    ++inputLength;
                }
                // After the sixth character the highlight jumps to the confirm cell.
                if (inputLength == 6) {
                    charIndex = 64;
                }
                break;

            case -4:
                // With a full name, -4 jumps straight to the confirm cell and -3 to the delete
                // cell instead of moving.
                if (inputLength == 6) {
                    charIndex = 64;
                    return;
                }
                // Steps one cell forward and wraps from 64 to 0.
                ++charIndex;
                if (charIndex > 64) {
                    charIndex = 0;
                }
                break;

            case -3:
                if (inputLength == 6) {
                    charIndex = 63;
                    return;
                }
                // Steps one cell back and wraps from 0 to 64.
                --charIndex;
                if (charIndex < 0) {
                    charIndex = 64;
                }
                break;

            case -2:
                if (inputLength == 6) {
                    return;
                }
                // One grid row down; 60 + 13 = 73 wraps to 73 - 65 = 8.
                charIndex += 13;
                if (charIndex > 64) {
                    charIndex -= 65;
                }
                break;

            case -1:
                if (inputLength == 6) {
                    return;
                }
                // One grid row up; 5 - 13 = -8 wraps to -8 + 65 = 57.
                charIndex -= 13;
                if (charIndex < 0) {
                    charIndex += 65;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows message over the current screen. While promptShown is true keyPressed gives every key
     * to the prompt, which then moves to currentScreen or nextScreen, so callers usually leave
     * state unchanged.
     */
    public void setPendingPrompt(byte currentScreen, byte nextScreen, String message) {
        promptScreen = currentScreen;
        promptReturn = nextScreen;
        promptText = message;
        promptShown = true;
    }

    // maps the 1-based cell indices of the character grid to ASCII
    public byte[] encodeChars(byte[] srcChars) {
        // Values outside 1 to 63, such as 0 for an unused slot, stay 0 in the result.
        byte[] targetChars = new byte[srcChars.length];
        for (int i = srcChars.length - 1; i >= 0; --i) {
            switch (srcChars[i]) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                    // Values 1 to 26 become 65 to 90, 'A' to 'Z'; cell 0, stored as 1, becomes
                    // 'A'.
                    targetChars[i] = (byte) (srcChars[i] + 64);
                    break;

                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                    // Values 27 to 52 become 97 to 122, 'a' to 'z'.
                    targetChars[i] = (byte) (srcChars[i] + 70);
                    break;

                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                    // Values 53 to 62 become 48 to 57, '0' to '9'.
                    targetChars[i] = (byte) (srcChars[i] - 5);
                    break;

                case 63:
                    targetChars[i] = 95; // '_'
                    break;
            }
        }
        return targetChars;
    }

    /**
     * Handles a key in order of priority: a running request takes only the cancel key, an open
     * prompt takes the next key, screens up to 30 share list movement, and every other screen has
     * its own case. For list screens, maxIndex is the last valid cursor value of the list the
     * screen shows.
     */
    public void keyPressed(int keyCode) {
        // While a request runs, only -7 is handled. Requests 15, 13 and 10 cannot be cancelled,
        // matching drawLoadingBar, which shows no cancel label for them.
        if (loading) {
            if (keyCode == -7 && requestType != 15 && requestType != 13 && requestType != 10) {
                cancelled = true;
                loading = false;
                // The screen goes back to returnScreen here, and run sees cancelled and leaves
                // state alone.
                state = returnScreen;
                if (useMode && state == 25) {
                    useMode = false;
                }
                // Closes the open connection; any exception is ignored, including the one from a
                // null httpConn when no connection has been opened yet.
                try {
                    httpConn.close();
                } catch (Exception ex) {
                }
                // The page move already made for requests 5 and 19 is undone, so pageStart again
                // names the page on screen.
                if (requestType == 5 || requestType == 19) {
                    if (scrollDown) {
                        pageStart -= 4;
                    } else {
                        pageStart += 4;
                    }
                }
            }
            return;
        }

        // An open prompt takes every key: -7 goes to promptScreen and -6 or key code 8 to
        // promptReturn; both close the prompt, and other keys are ignored.
        if (promptShown) {
            switch (keyCode) {
                case -7:
                    state = promptScreen;
                    // serverCode != 0 together with promptReturn 23 is the no-items prompt from
                    // showErrorResponse. Its -7 goes on to the race setup and downloads best scores if
                    // the sport changed.
                    if (serverCode != 0 && promptReturn == 23) {
                        state = 39;
                        if (loadedSport != sportType || bestTable == null) {
                            startRequest((byte) 6, state, state, "\u4e0b\u8f7d" + levelNames[levelIndex] + "\u7684\u6700\u597d\u6210\u7ee9");
                        }
                    }
                    promptShown = false;
                    break;

                case -6:
                case 8:
                    state = promptReturn;
                    // On the no-items prompt, -6 opens the shop with request 11, which falls back
                    // to 29 and shows 23 after the reply.
                    if (serverCode != 0 && promptReturn == 23) {
                        startRequest((byte) 11, (byte) 29, (byte) 23, "\u4e0b\u8f7d\u9053\u5177\u6570\u636e");
                    } else if (state == 39 && requestType == 15) {
                        openSwimRace();
                    } else if (state == 39 && requestType == 12) {
                        openSwimRace();
                    }
                    promptShown = false;
                    break;

                default:
                    break;
            }
            return;
        }

        // Screens 30 and below are lists that share cursor, selectedRow and scrollTop.
        if (state <= 30) {
            // Last valid cursor index of the current list; screens without a case keep 0, which
            // holds the cursor on the first entry.
            int maxIndex = 0;
            switch (state) {
                case 17:
                case 23:
                    if (tableData != null) {
                        // tableData is [column][row], so its row count is tableData[0].length.
                        maxIndex = tableData[0].length - 1;
                    } else {
                        maxIndex = 0;
                    }
                    break;

                case 18:
                    maxIndex = levelNames.length - 1;
                    break;

                case 21:
                    if (searchResults != null) {
                        maxIndex = searchResults[0].length - 1;
                    } else {
                        maxIndex = 0;
                    }
                    break;

                case 22:
                    if (!trainingMode) {
                        maxIndex = SwimRaceScene.sportNames.length - 1;
                    } else {
                        maxIndex = SwimRaceScene.trainingSportNames.length - 1;
                    }
                    break;

                case 25:
                    maxIndex = itemTable[0].length - 1;
                    break;

                case 27:
                    maxIndex = mainMenuItems.length - 1;
                    // Set here as well as in update, because the clamping below reads visibleRows
                    // before the next frame is drawn.
                    visibleRows = 5;
                    break;

                case 29:
                    maxIndex = homeMenuItems.length - 1;
                    break;

                case 30:
                    maxIndex = playMenuItems.length - 1;
                    break;

                default:
                    break;
            }
            switch (keyCode) {
                case -7:
                    switch (state) {
                        case 17:
                        case 21:
                            handleGroupKey(keyCode);
                            break;

                        case 18:
                            handleSelectKey(keyCode);
                            break;

                        // The shop and item screens return without resetScrollState: the shop
                        // needs cursor for its detail view, and a reset on screen 25 would clear
                        // the useMode that handleItemKey has just set.
                        case 23:
                            handlePurchaseKey(keyCode);
                            return;

                        case 25:
                            handleItemKey(keyCode);
                            return;

                        case 29:
                            // Exit prompt: -6 goes to the main menu 27, while -7 stays on 29.
                            setPendingPrompt(state, (byte) 27, "\u786e\u5b9a\u8981\u9000\u51fa\u5417\uff1f");
                            break;

                        case 30:
                            state = 27;
                            break;

                        default:
                            break;
                    }
                    // Other -7 cases end with the list back on its first row, or on screen 18 on
                    // the row of level code 4.
                    resetScrollState(0);
                    break;

                case -6:
                case -5:
                    switch (state) {
                        case 18:
                            handleSelectKey(keyCode);
                            break;

                        case 21:
                            handleGroupKey(keyCode);
                            break;

                        case 23:
                            handlePurchaseKey(keyCode);
                            return;

                        case 25:
                            handleItemKey(keyCode);
                            return;

                        case 27:
                            switch (cursor) {
                                case 0:
                                    // Entry 0 starts the race in trainingMode and returns before
                                    // trainingMode is cleared below. Every other entry leaves trainingMode
                                    // false.
                                    trainingMode = true;
                                    onlineMode = false;
                                    openSwimRace();
                                    return;
                                case 1:
                                    state = 30;
                                    onlineMode = false;
                                    break;
                                case 2:
                                    // Online play starts with the login request 9, which falls
                                    // back to the main menu on cancel or failure.
                                    startRequest((byte) 9, (byte) 27, (byte) 36, "");
                                    break;
                                case 3:
                                    // Help starts on its first page.
                                    scrollPos = 0;
                                    state = 34;
                                    break;
                                case 4:
                                    canvas.exitRequested = true;
                                    break;
                                default:
                                    break;
                            }
                            trainingMode = false;
                            break;

                        case 29:
                            handleHomeMenuKey(keyCode);
                            break;

                        case 30:
                            handlePlayMenuKey(keyCode);
                            break;

                        default:
                            break;
                    }
                    resetScrollState(0);
                    break;

                case -2:
                    // Movement is locked while a shop detail or an item choice is open. In the
                    // player-type popup, up and down rotate playerTypeOffset instead.
                    if (!detailOpen && !useMode) {
                        if (!pickingPlayerType) {
                            if (state != 17) {
                                marqueeOffset[0] = 0;
                            }
                            // Moves the cursor down, held at maxIndex. Example with 7 entries and
                            // 4 rows: at cursor 6 the highlight stays on row 3 and scrollTop stops
                            // at 6 - 4 + 1 = 3, showing entries 3 to 6.
                            ++cursor;
                            if (cursor > maxIndex) {
                                cursor = maxIndex;
                            }
                            ++selectedRow;
                            if (selectedRow > visibleRows - 1) {
                                selectedRow = visibleRows - 1;
                                ++scrollTop;
                                if (scrollTop > maxIndex - visibleRows + 1) {
                                    scrollTop = maxIndex - visibleRows + 1;
                                    // at the end of the list, fetch the next page
                                    if (!lastPage && state == 17) {
                                        scrollDown = true;
                                        // pageStart moves before the request asks for pageStart to
                                        // pageStart + 4; a cancel or a failed reply moves it back,
                                        // using scrollDown to know which way.
                                        pageStart += 4;
                                        resetScrollState(0);
                                        startRequest((byte) 19, state, state, "\u8bfb\u53d6" + pageStart + "\u5230" + (pageStart + 4) + "\u6d3b\u52a8\u4fe1\u606f");
                                    }
                                    if (!lastPage && searchResults != null && state == 21) {
                                        scrollDown = true;
                                        pageStart += 4;
                                        resetScrollState(0);
                                        startRequest((byte) 5, state, state, "\u8bfb\u53d6" + pageStart + "\u5230" + (pageStart + 4) + "\u540d\u9009\u624b\u6570\u636e");
                                    }
                                }
                            }
                        } else {
                            // In the popup, down moves the highlight to the next type and wraps
                            // from the last index to 0.
                            ++playerTypeOffset;
                            if (playerTypeOffset > playerTypeNames.length - 1) {
                                playerTypeOffset = 0;
                            }
                        }
                    }
                    break;

                case -1:
                    if (!detailOpen && !useMode) {
                        if (!pickingPlayerType) {
                            if (state != 17) {
                                marqueeOffset[0] = 0;
                            }
                            // Moves up in the same way as the down case, with scrollTop held at 0
                            // at the top.
                            --cursor;
                            if (cursor < 0) {
                                cursor = 0;
                            }
                            --selectedRow;
                            if (selectedRow < 0) {
                                selectedRow = 0;
                                --scrollTop;
                                if (scrollTop < 0) {
                                    scrollTop = 0;
                                    // at the top of the list, fetch the previous page
                                    if (pageStart > 1 && state == 17) {
                                        scrollDown = false;
                                        // Only when pageStart is above 1, so no page before the
                                        // first is asked for.
                                        pageStart -= 4;
                                        startRequest((byte) 19, state, state, "\u8bfb\u53d6" + pageStart + "\u5230" + (pageStart + 4) + "\u6d3b\u52a8\u4fe1\u606f");
                                        resetScrollState(0);
                                    }
                                    if (pageStart > 1 && searchResults != null && state == 21) {
                                        scrollDown = false;
                                        pageStart -= 4;
                                        startRequest((byte) 5, state, state, "\u8bfb\u53d6" + pageStart + "\u5230" + (pageStart + 4) + "\u540d\u9009\u624b\u6570\u636e");
                                        resetScrollState(0);
                                    }
                                }
                            }
                        } else {
                            // Up in the popup wraps from index 0 to the last type.
                            --playerTypeOffset;
                            if (playerTypeOffset < 0) {
                                playerTypeOffset = playerTypeNames.length - 1;
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        } else {
            // Screens above 30 each handle their own keys.
            switch (state) {
                case 31:
                    handleNumericInput(nameBuffer, keyCode);
                    break;

                case 34:
                    switch (keyCode) {
                        case -7:
                            state = 27;
                            break;

                        case -6:
                        case -5:
                        case -2:
                            // -6, -5 and -2 all turn to the next help page, wrapping from the last
                            // to the first; -1 turns back.
                            ++scrollPos;
                            if (scrollPos >= pageCount) {
                                scrollPos = 0;
                            }
                            break;

                        case -1:
                            --scrollPos;
                            if (scrollPos < 0) {
                                scrollPos = pageCount - 1;
                            }
                            break;

                        default:
                            break;
                    }
                    System.gc();
                    break;

                case 36:
                    // The user info screen shown after login only reacts to -6, which opens the
                    // home menu 29.
                    if (keyCode == -6) {
                        state = 29;
                    }
                    break;

                case 37:
                    switch (keyCode) {
                        case -7:
                            state = 29;
                            break;

                        case -6:
                            // open the nickname input
                            if (nameBuffer != null) {
                                // An earlier buffer is zeroed so no old characters remain; the
                                // first visit allocates 6 slots.
                                for (int i = nameBuffer.length - 1; i >= 0; --i) {
                                    nameBuffer[i] = 0;
                                }
                            } else {
                                nameBuffer = new byte[6];
                            }
                            inputLength = 0;
                            charIndex = 0;
                            state = 31;
                            break;

                        default:
                            break;
                    }
                    break;

                case 38:
                    // -7 leaves for the home menu without uploading; -6 or -5 uploads unless
                    // raceScene.isNoRecord() is true and otherwise goes to 29 directly.
                    if (keyCode != -6 && keyCode != -5) {
                        if (keyCode == -7) {
                            state = 29;
                            selectedRow = 0;
                        }
                        break;
                    }
                    if (!GameCanvas.raceScene.isNoRecord()) {
                        // Upload request 13 cannot be cancelled; it falls back to 38 on failure
                        // and shows 29 after a handled reply.
                        startRequest((byte) 13, (byte) 38, (byte) 29, "\u4e0a\u4f20\u6210\u7ee9");
                    } else {
                        state = 29;
                    }
                    selectedRow = 0;
                    break;

                case 39:
                    handleParticipantsKey(keyCode);
                    break;

                case 40:
                    // Each key restarts both marquees, so the medal names of the new level scroll
                    // from the start.
                    marqueeOffset[0] = 0;
                    marqueeTrack[0] = 1;
                    switch (keyCode) {
                        case -7:
                            state = 29;
                            tableData = null;
                            System.gc();
                            break;

                        case -4:
                        case -2:
                            // slide to the next level
                            slideState = 2;
                            // The new current name starts where the old next name was drawn, 25 +
                            // 8 + the width of the old name, and drawGoldRanking slides it left to
                            // 25.
                            slideX = 33 + smallFont.stringWidth(levelNames[levelIndex]);
                            ++levelIndex;
                            // Wraps from the last level to 0.
                            levelIndex %= levelCodes.length;
                            fillMedalGrid();
                            break;

                        case -3:
                        case -1:
                            // slide to the previous level
                            slideState = 0;
                            if (levelIndex != 0) {
                                // The new current name starts where the old previous name was
                                // drawn, right-aligned at 17, so its left edge is 17 minus its
                                // width; it then slides right to 25.
                                slideX = 17 - smallFont.stringWidth(levelNames[levelIndex - 1]);
                            } else {
                                slideX = 17 - smallFont.stringWidth(levelNames[levelNames.length - 1]);
                            }
                            --levelIndex;
                            if (levelIndex < 0) {
                                levelIndex = levelCodes.length - 1;
                            }
                            fillMedalGrid();
                            break;

                        default:
                            break;
                    }
                    break;

                case 41:
                    if (keyCode == -7) {
                        // Leaving the local score table opens the offline play menu 30.
                        enterScreen((byte) 30);
                    }
                    break;

                case 42:
                    handleNumericInput(scoreName, keyCode);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Level list 18: -7 goes back to the home menu, and -6 or -5 opens the ranking screen 21 for
     * the level under the cursor.
     */
    public void handleSelectKey(int keyCode) {
        switch (keyCode) {
            case -7:
                state = 29;
                break;

            case -6:
            case -5:
                // The list shows levelNames, which shares its order with levelCodes, so cursor
                // indexes both.
                levelIndex = cursor;
                // Preselects the player type whose id is the player's own code. Without a match,
                // playerTypeOffset keeps its old value.
                for (int i = playerTypeIds.length - 1; i >= 0; --i) {
                    if (playerTypeIds[i] == playerCode) {
                        playerTypeOffset = i;
                        break;
                    }
                }
                state = 21;
                break;

            default:
                break;
        }
    }

    /**
     * Two-step item choice on screen 25: a first select on an item row picks it with useMode, a
     * second select confirms it and goes to the rival screen 39, and row 0 goes there at once
     * without an item. -7 first drops a picked item and only then leaves for the home menu.
     */
    public void handleItemKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (useMode) {
                    useMode = false;
                    useIndex = -1;
                    speedBonus = 0;
                } else {
                    state = 29;
                    resetScrollState(0);
                }
                break;

            case -6:
            case -5:
                if (useMode) {
                    // itemIds[useIndex] is field 3 of the picked item row.
                    speedBonus = Integer.parseInt(itemIds[useIndex]);
                    state = 39;
                    resetScrollState(0);
                    // Rivals are downloaded again only when the sport changed since 39 was last
                    // left or bestTable was cleared, for example by openSwimRace; this chain falls
                    // back to 25.
                    if (loadedSport != sportType || bestTable == null) {
                        startRequest((byte) 6, (byte) 25, (byte) 39, "\u4e0b\u8f7d" + levelNames[levelIndex] + "\u7684\u6700\u597d\u6210\u7ee9");
                    }
                } else if (cursor != 0) {
                    useIndex = cursor - 1;
                    useMode = true;
                } else {
                    speedBonus = 0;
                    useMode = false;
                    useIndex = -1;
                    state = 39;
                    resetScrollState(0);
                    if (loadedSport != sportType || bestTable == null) {
                        startRequest((byte) 6, (byte) 25, (byte) 39, "\u4e0b\u8f7d" + levelNames[levelIndex] + "\u7684\u6700\u597d\u6210\u7ee9");
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shop screen 23: the first select opens the detail of the row under the cursor and the second
     * buys it. -7 closes an open detail, otherwise it leaves for 29 and drops the shop data.
     */
    public void handlePurchaseKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (detailOpen) {
                    marqueeOffset[0] = 0;
                    detailOpen = false;
                } else {
                    state = 29;
                    resetScrollState(0);
                    itemDescriptions = null;
                    shopTable = null;
                }
                break;

            case -6:
            case -5:
                if (detailOpen) {
                    marqueeOffset[0] = 0;
                    // Compares money with the displayed price, field 2 of the row; request 10 then
                    // sends field 0 of the same row from shopPrices.
                    int price = Integer.parseInt(shopTable[1][cursor]);
                    if (money < price) {
                        setPendingPrompt(state, state, "\u60a8\u7684\u94b1\u4e0d\u591f\uff0c\n\u53bb\u8d5a\u70b9\u94b1\u5427\uff01");
                    } else {
                        // Request 10 cannot be cancelled; after a success reply run updates money
                        // and marks the row as bought.
                        startRequest((byte) 10, state, state, "\u6b63\u5728\u4ea4\u6613\u3002\u3002\u3002");
                    }
                } else {
                    detailOpen = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Resets the list scroll state when switching screens.
     */
    public void resetScrollState(int keyCode) {
        cursor = 0;
        selectedRow = 0;
        scrollTop = 0;
        // The level list opens on the level with code 4. scrollTop is rounded down to a multiple
        // of 4 and held so that 4 rows stay visible, or at 0 in a shorter list.
        if (state == 18) {
            // preselect the level with code 4
            for (int i = levelCodes.length - 1; i >= 0; --i) {
                // The loop runs from the end and stops at the first hit, so with several rows of
                // code 4 the last one is chosen; without one cursor stays 0.
                if (levelCodes[i] == 4) {
                    cursor = i;
                    break;
                }
            }
            // Example with 7 levels and code 4 at index 5: scrollTop 4 and row 1, then held at
            // scrollTop 3 with row 2, showing levels 3 to 6 with index 5 highlighted.
            scrollTop = cursor / 4 * 4;
            selectedRow = cursor % 4;
            if (scrollTop > levelCodes.length - 4) {
                scrollTop = Math.max(levelCodes.length - 4, 0);
                selectedRow = cursor - scrollTop;
            }
            return;
        }
        // A reset on screen 25 drops any picked item.
        if (useMode && state == 25) {
            useMode = false;
        }
    }

    /**
     * Rival screen 39: -7 goes back to the item list if one was loaded, else to the home menu; -6
     * or -5 starts the race, using the picked item through request 15 first when useMode is set.
     */
    public void handleParticipantsKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (itemTable != null) {
                    state = 25;
                } else {
                    state = 29;
                }
                resetScrollState(0);
                // Records the sport whose rivals are loaded, so a return to 39 for the same sport
                // skips request 6 while bestTable is kept.
                loadedSport = (byte) sportType;
                break;

            case -6:
            case -5:
                if (useMode) {
                    // Request 15 cannot be cancelled. run starts the race only when the reply's
                    // first byte is '0' and otherwise offers to race without the item. itemTable
                    // row useIndex + 1 is the picked item, since row 0 is the no-item row.
                    startRequest((byte) 15, (byte) 39, (byte) 39, "\u4f7f\u7528\u9053\u5177:" + itemTable[0][useIndex + 1]);
                } else {
                    openSwimRace();
                }
                resetScrollState(0);
                break;

            default:
                break;
        }
    }

    private void openSwimRace() {
        // Clearing bestTable makes the next visit to 39 download the rivals again.
        itemDescriptions = null;
        bestTable = null;
        GameCanvas.raceScene.enter();
    }

    /**
     * Shared by the activity list 17 and the ranking screen 21. -7 closes the player-type popup if
     * open, else clears the results and goes to 29 from 17 or to the level list 18 from 21. On 21
     * a select opens the popup, and a second select fetches the first ranking page for the
     * highlighted type with request 5.
     */
    public void handleGroupKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (pickingPlayerType) {
                    pickingPlayerType = false;
                } else {
                    searchResults = null;
                    if (state == 17) {
                        state = 29;
                    } else {
                        state = 18;
                    }
                }
                break;

            case -6:
            case -5:
                if (pickingPlayerType) {
                    playerTypePick = playerTypeOffset;
                    // A new player type restarts at the first page.
                    pageStart = 1;
                    startRequest((byte) 5, (byte) 21, (byte) 21, "\u4e0b\u8f7d\u6307\u5b9a\u540d\u6b21\u9009\u624b\u6392\u540d\u6570\u636e");
                    pickingPlayerType = false;
                } else {
                    pickingPlayerType = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Maps the home menu cursor to an action. With meetingJoined the menu has 7 entries, so
     * entries 3 to 6 mean different actions: without a meeting 3 is the ranking, 4 the profile and
     * 5 back; with one 3 is the activity list, 4 the ranking, 5 the profile and 6 back.
     */
    public void handleHomeMenuKey(int keyCode) {
        switch (cursor) {
            case 0:
                // cursor is 0 here, so this prompt only appears when levelNames is empty.
                if (cursor >= levelNames.length) {
                    setPendingPrompt(state, state, "\u8be5\u9879\u76ee\u8fd8\u672a\u5f00\u901a");
                    return;
                }
                useMode = false;
                useIndex = -1;
                // Downloads the player's items with fallback 29 and result 25; state is set to 25
                // at once, while update keeps drawing the loading bar as long as loading is true.
                startRequest((byte) 12, state, (byte) 25, "\u4e0b\u8f7d\u7528\u6237\u7684\u9053\u5177");
                state = 25;
                break;

            case 1:
                // The shop download falls back to 29 and shows 23 after the reply.
                startRequest((byte) 11, (byte) 29, (byte) 23, "\u4e0b\u8f7d\u9053\u5177\u6570\u636e");
                state = 23;
                break;

            case 2:
                // Points levelIndex at the level with code 4 before request 7; the loop does not
                // stop at a hit, so with duplicates the lowest index is kept.
                for (int i = levelCodes.length - 1; i >= 0; --i) {
                    if (levelCodes[i] == 4) {
                        levelIndex = i;
                    }
                }
                startRequest((byte) 7, (byte) 29, (byte) 40, "\u4e0b\u8f7d\u91d1\u724c\u699c\u6570\u636e");
                break;

            case 3:
                if (!meetingJoined) {
                    state = 18;
                } else {
                    pageStart = 1;
                    // With a meeting, entry 3 is the meeting's activity list, fetched from its
                    // first page with request 19.
                    startRequest((byte) 19, (byte) 29, (byte) 17, "\u4e0b\u8f7dMEETING_INF");
                }
                break;

            case 4:
                if (!meetingJoined) {
                    state = 37;
                } else {
                    state = 18;
                }
                break;

            case 5:
                if (!meetingJoined) {
                    setPendingPrompt(state, (byte) 27, "\u786e\u5b9a\u8981\u9000\u51fa\u5417\uff1f");
                } else {
                    state = 37;
                }
                break;

            case 6:
                setPendingPrompt(state, (byte) 27, "\u786e\u5b9a\u8981\u9000\u51fa\u5417\uff1f");
                break;

            default:
                break;
        }
    }

    /**
     * Only flags the request; drawLoadingBar starts run() on the next repaint while loading is
     * true. returnScreen is used on cancel and on failure, and resultScreen is where run() goes
     * after a handled reply.
     */
    public void startRequest(byte requestType, byte returnScreen, byte resultScreen, String statusText) {
        requestStage = 1;
        this.requestType = requestType;
        pendingText = statusText;
        this.returnScreen = returnScreen;
        this.resultScreen = resultScreen;
        loading = true;
        needThread = true;
        // cancelled is cleared so that a cancel of an earlier request does not stop this one.
        cancelled = false;
        onlineMode = true;
    }

    // opens a new http connection, posts the fixed header followed by the body and returns the reply
    public byte[] postRequest(String body) {
        // A fixed 16-byte header goes in front of every body.
        byte[] head = new byte[]{4, 0, 0, 0, 4, 0, 1, 0, 8, 0, 1, 0, 1, 0, 0, 0};
        if (cancelled) {
            return null;
        }
        // getBytes without a charset uses the platform's default encoding.
        byte[] bodyBytes = body.getBytes();
        requestStage = 3;
        int headLen = head.length;
        byte[] buffer = new byte[bodyBytes.length + headLen];
        int len = buffer.length;
        if (cancelled) {
            return null;
        }
        // Copies head and then body into one buffer; for a 10-byte body the buffer has 26 bytes, 0
        // to 15 from head and 16 to 25 from the body.
        for (int i = len - 1; i >= 0; --i) {
            if (i >= headLen) {
                buffer[i] = bodyBytes[i - headLen];
            } else {
                buffer[i] = head[i];
            }
        }

        OutputStream out = null;
        InputStream in = null;
        try {
            if (cancelled) {
                return null;
            }
            httpConn = (HttpConnection) Connector.open(url);
            requestStage = 4;
            httpConn.setRequestMethod(HttpConnection.POST);
            // Content-Length is the whole buffer length, the fixed header included.
            httpConn.setRequestProperty("Content-Length", Integer.toString(len));
            httpConn.setRequestProperty("User-Agent", "S40_Nokia7210");
            httpConn.setRequestProperty("ACCEPT-CHARSET", "UTF-8");
            if (cancelled) {
                return null;
            }
            out = httpConn.openOutputStream();
            out.write(buffer);
            if (cancelled) {
                return null;
            }
            in = httpConn.openInputStream();
            requestStage = 5;
            // HttpConnection.getLength returns -1 when the length is not known; that and an empty
            // reply return null, which run treats as a network error.
            long leng = httpConn.getLength();
            if (leng <= 0L) {
                return null;
            }
            byte[] tempBuf = new byte[(int) leng];
            // readFully reads exactly the announced length or throws if the stream ends first; any
            // exception here returns null.
            new DataInputStream(in).readFully(tempBuf);
            return tempBuf;
        } catch (Exception ex) {
            return null;
        } finally {
            // Streams and connection are closed on every path, including the early returns after a
            // cancel; httpConn is set to null only after a successful close.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioex) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioex) {
                }
            }
            if (httpConn != null) {
                try {
                    httpConn.close();
                    httpConn = null;
                } catch (IOException ioex) {
                }
            }
        }
    }

    /**
     * Offline play menu 30: entry 0 starts the race, entry 1 opens the local score table through
     * checkHighScore with a score of 0, which always leads to screen 41, and entry 2 goes back to
     * 27.
     */
    public void handlePlayMenuKey(int keyCode) {
        switch (cursor) {
            case 0:
                openSwimRace();
                break;
            case 1:
                confirmed = true;
                checkHighScore(0);
                break;
            case 2:
                state = 27;
                break;
            default:
                break;
        }
    }

    public void keyReleased(int keyCode) {
        if (loading) {
            return;
        }
    }

    /**
     * Draws one frame for the current state; it is synchronized so that run's request 15 can wait
     * for a frame in progress to finish. While loading only the loading bar is drawn; otherwise
     * the screen is drawn and then either the prompt panel or the soft keys on top.
     */
    public synchronized void update() {
        graphics.setFont(smallFont);
        if (loading) {
            setTitle("\u638c\u4e0a\u8fd0\u52a8\u4f1a-2004");
            drawLoadingBar(graphics);
            return;
        }
        // Lists show 4 rows by default; the menus override this below, and drawTextList and
        // drawTable lower it for shorter lists.
        visibleRows = 4;
        switch (state) {
            case 17:
                setTitle(meetingName);
                drawActivityList(graphics);
                break;

            case 18:
                setTitle("\u9009\u624b\u6392\u540d-\u9009\u62e9\u9879\u76ee");
                drawHeader(graphics);
                drawTextList(63, 33, levelNames, graphics);
                break;

            case 21:
                // The title names the level and either the chosen player type or, before any
                // search, the player's own title.
                if (searchResults != null) {
                    setTitle(new StringBuffer().append(levelNames[levelIndex]).append("-").append(playerTypeNames[playerTypePick]).toString());
                } else {
                    setTitle(new StringBuffer().append(levelNames[levelIndex]).append("-").append(title).toString());
                }
                drawRankingList(graphics);
                break;

            case 23:
                setTitle("\u9053\u5177\u5c4b");
                drawShopScreen(graphics);
                break;

            case 25:
                setTitle("\u4f7f\u7528\u9053\u5177");
                drawItemScreen(graphics);
                break;

            case 27:
                visibleRows = 5;
                setTitle("\u6e38\u6cf3");
                drawHeader(graphics);
                drawTextList(63, 33, mainMenuItems, graphics);
                // version info
                canvas.currentGraphics.setColor(189, 189, 189);
                canvas.currentGraphics.drawString(GameCanvas.version, canvasWidth - 1, canvasHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 29:
                visibleRows = 5;
                setTitle("\u638c\u4e0a\u8fd0\u52a8\u4f1a-2004");
                drawHeader(graphics);
                drawTextList(63, 33, homeMenuItems, graphics);
                break;

            case 30:
                visibleRows = 3;
                setTitle("\u6e38\u6cf3");
                drawHeader(graphics);
                drawTextList(63, 33, playMenuItems, graphics);
                break;

            case 31:
                setTitle("\u4fee\u6539\u6635\u79f0");
                drawNameInput(nameBuffer, graphics);
                break;

            case 34: {
                // help pages
                int currentPage;
                // Without demoMode the last page shows the last helpLines entry and its title;
                // with 6 menuTitles and 6 helpLines, pageCount is 4 and page 3 shows entry 5.
                if (scrollPos != pageCount - 1 || GameCanvas.demoMode) {
                    currentPage = scrollPos;
                } else {
                    currentPage = SwimRaceScene.helpLines.length - 1;
                }
                setTitle(SwimRaceScene.menuTitles[currentPage]);
                drawHeader(graphics);
                graphics.setColor(0xffffff);
                int lines = SwimRaceScene.helpLines[currentPage].length;
                for (int i = 0; i < lines; ++i) {
                    graphics.drawString(SwimRaceScene.helpLines[currentPage][i], 5, 24 + 14 * i, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(255, 192, 0);
                // Page counter in the form n/pageCount at the bottom centre.
                graphics.drawString(new StringBuffer().append(scrollPos + 1).append("/").append(pageCount).toString(), canvasWidth / 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }

            case 36:
                setTitle("\u638c\u4e0a\u8fd0\u52a8\u4f1a-2004");
                drawUserInfo(graphics);
                break;

            case 37:
                setTitle("\u4e2a\u4eba\u4fe1\u606f");
                drawPersonalInfo(graphics);
                break;

            case 38:
                setTitle(new StringBuffer().append(SwimRaceScene.sportNames[sportType]).append("-").append("\u6bd4\u8d5b\u7ed3\u679c").toString());
                drawResultScreen(graphics);
                break;

            case 39:
                setTitle(new StringBuffer().append(SwimRaceScene.sportNames[sportType]).append("-").append("\u53c2\u8d5b\u9009\u624b").toString());
                drawParticipants(graphics);
                break;

            case 40:
                setTitle("");
                drawGoldRanking(graphics);
                break;

            case 41:
                setTitle(SwimRaceScene.sportNames[sportType]);
                drawHeader(graphics);
                drawScoreTable(graphics);
                break;

            case 42:
                setTitle(SwimRaceScene.sportNames[sportType]);
                drawHeader(graphics);
                drawNameInput(scoreName, graphics);
                break;

            case 43:
                // intro sequence
                switch (introPhase) {
                    // Phase 0 runs 14 frames: the logo shows from scrollPos 5, and the slogan is
                    // revealed through a clip that grows by a quarter of the slogan width per
                    // frame and covers it all at scrollPos 4.
                    case 0:
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                        if (scrollPos > 4) {
                            canvas.drawSprite(centerX - logoSprite.width / 2, centerY - logoSprite.height / 2 - 10, logoSprite.width, logoSprite.height, 0, 0, logoSprite);
                        }
                        // reveal the slogan from left to right
                        graphics.setColor(255, 0, 0);
                        graphics.setFont(smallFont);
                        sloganWidth = graphics.getFont().stringWidth(sloganText);
                        graphics.setClip(centerX - sloganWidth / 2, 0, scrollPos * sloganWidth / 4, canvasHeight);
                        graphics.drawString(sloganText, centerX, centerY + logoSprite.height / 2 + 8 - 10, Graphics.TOP | Graphics.HCENTER);
                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        // After 14 frames phase 1 starts at scrollPos -4; the slogan is released,
                        // since later phases do not draw it.
                        if (++scrollPos == 14) {
                            sloganText = null;
                            scrollPos = -4;
                            ++introPhase;
                        }
                        break;

                    case 1: {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                        canvas.drawSprite(0, 0, backdropSprite.width, backdropSprite.height, 0, 0, backdropSprite);
                        // Grey level is 10 times the distance of scrollPos from 0: 40 at -4, black
                        // at 0 and 30 at 3, the last frame of phase 1.
                        int shade = Math.min(255, Math.abs(scrollPos) * 10);
                        graphics.setColor(shade, shade, shade);
                        graphics.setFont(smallFont);
                        graphics.drawString(appTitle, centerX, 60, Graphics.TOP | Graphics.HCENTER);
                        for (int i = vendorLines.length - 1; i >= 0; --i) {
                            graphics.drawString(vendorLines[i], centerX, 82 + i * 14, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (++scrollPos == 4) {
                            vendorLines = null;
                            scrollPos = -4;
                            ++introPhase;
                        }
                        break;
                    }

                    case 2:
                        graphics.setColor(0x000000);
                        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                        // For negative scrollPos even rows of stripSprite shift by scrollPos *
                        // centerX / 6 and odd rows by the opposite amount, so the rows meet at 0;
                        // with centerX 64, scrollPos -4 gives -42 and +42.
                        if (scrollPos < 0) {
                            // slide the interlaced rows of the logo together
                            for (int i = stripSprite.height - 1; i >= 0; --i) {
                                if (i % 2 == 0) {
                                    canvas.drawSprite(centerX - stripSprite.width / 2 + scrollPos * centerX / 6, 30 + i, stripSprite.width, 1, 0, i, stripSprite);
                                } else {
                                    canvas.drawSprite(centerX - stripSprite.width / 2 - scrollPos * centerX / 6, 30 + i, stripSprite.width, 1, 0, i, stripSprite);
                                }
                            }
                        } else {
                            // From scrollPos 0 the whole logo is drawn and the credits brighten
                            // from black by 10 grey steps per frame until phase 3 begins at 14.
                            int shade = Math.min(255, Math.abs(scrollPos) * 10);
                            canvas.drawSprite(centerX - stripSprite.width / 2, 30, stripSprite.width, stripSprite.height, 0, 0, stripSprite);
                            canvas.currentGraphics.setColor(shade, shade, shade);
                            canvas.currentGraphics.setFont(smallFont);
                            for (int i = creditLines.length - 1; i >= 0; --i) {
                                canvas.currentGraphics.drawString(creditLines[i], centerX, 70 + i * 14, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        if (++scrollPos == 14) {
                            ++introPhase;
                            scrollPos = -10;
                            creditLines = null;
                        }
                        break;

                    case 3:
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                        // Phase 3 shows the banner, a caption and five 16-pixel colour bars for 13
                        // frames, scrollPos -10 up to 3, and then opens the main menu.
                        canvas.drawSprite((canvasWidth - bannerSprite.width) / 2, (canvasHeight - bannerSprite.height) / 2 - 10, canvasWidth, canvasHeight, 0, 0, bannerSprite);
                        graphics.setColor(0x000000);
                        graphics.setFont(smallFont);
                        graphics.drawString("\u638c\u4e0a\u8fd0\u52a8\u4f1a2004", (canvasWidth - smallFont.stringWidth("\u638c\u4e0a\u8fd0\u52a8\u4f1a2004")) / 2, (canvasHeight - bannerSprite.height) / 2 + bannerSprite.height, Graphics.LEFT | Graphics.TOP);
                        graphics.setColor(0x000000);
                        graphics.fillRect((canvasWidth - 80) / 2, (canvasHeight - bannerSprite.height) / 2 + bannerSprite.height + rowHeight, 16, 3);
                        graphics.setColor(0xff0000);
                        graphics.fillRect((canvasWidth - 80) / 2 + 16, (canvasHeight - bannerSprite.height) / 2 + bannerSprite.height + rowHeight, 16, 3);
                        graphics.setColor(0xffff00);
                        graphics.fillRect((canvasWidth - 80) / 2 + 32, (canvasHeight - bannerSprite.height) / 2 + bannerSprite.height + rowHeight, 16, 3);
                        graphics.setColor(0x0685CB);
                        graphics.fillRect((canvasWidth - 80) / 2 + 48, (canvasHeight - bannerSprite.height) / 2 + bannerSprite.height + rowHeight, 16, 3);
                        graphics.setColor(0x06A855);
                        graphics.fillRect((canvasWidth - 80) / 2 + 64, (canvasHeight - bannerSprite.height) / 2 + bannerSprite.height + rowHeight, 16, 3);
                        if (++scrollPos == 3) {
                            enterScreen((byte) 27);
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // The prompt panel takes the place of the soft keys, just as keyPressed gives it the keys.
        if (promptShown) {
            drawPromptPanel(graphics);
        } else {
            drawSoftKeys(graphics);
        }
    }

    /**
     * Activity screen 17: the table from request 19 with its header columns, and under it
     * detailLine scrolling with its own detailMarquee; without rows a fixed message is shown.
     */
    public void drawActivityList(Graphics g) {
        drawHeader(g);
        g.setColor(0xffffff);
        if (tableData == null) {
            drawWrappedText("\u76ee\u524d\u6ca1\u6709\u6d3b\u52a8\u4fe1\u606f\uff01", '\n', 4, 45, Graphics.TOP | Graphics.LEFT, g);
        } else {
            drawTable(4, 23, columnStarts, columnXs, columnTitles, tableData, g);
            // detail line
            g.setColor(0x999999);
            g.fillRect(4, 98, listWidth, rowHeight);
            g.setColor(0xc7c7c7);
            g.drawRect(4, 98, listWidth, rowHeight);
            g.setColor(0xffffff);
            drawClippedText(detailLine, 5, 99, listWidth - 1, 6, detailMarquee, false, g);
        }
    }

    /**
     * Result screen 38: the four-row table from enterScreen(38), and above the bottom a line
     * chosen by raceScene.isNoRecord() that either asks to upload or says the result cannot be
     * uploaded.
     */
    public void drawResultScreen(Graphics g) {
        drawHeader(g);
        g.setColor(0xffffff);
        if (!GameCanvas.raceScene.isNoRecord()) {
            g.drawString("\u662f\u5426\u4e0a\u4f20\u6210\u7ee9\uff1f", 5, canvasHeight - smallFont.getHeight() - 5, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            g.drawString("\u6210\u7ee9\u6b20\u4f73\uff0c\u4e0d\u80fd\u4e0a\u4f20\uff01", 5, canvasHeight - smallFont.getHeight() - 5, Graphics.LEFT | Graphics.BOTTOM);
        }
        drawTable(4, 23, rankHeaderX, rankValueX, rankHeaders, rankTable, g);
    }

    /**
     * Item screen 25: the item table with the no-item row first and, below it, the description of
     * the highlighted item at cursor - 1, because itemDescriptions has no no-item entry. Without
     * an itemTable the screen falls back to the home menu.
     */
    public void drawItemScreen(Graphics g) {
        drawHeader(g);
        g.setColor(0xffffff);
        if (itemTable != null) {
            drawTable(4, 23, itemHeaderX, itemValueX, itemHeaders, itemTable, g);
            // detail line
            g.setColor(0x999999);
            g.fillRect(4, 98, listWidth, rowHeight);
            g.setColor(0xc7c7c7);
            g.drawRect(4, 98, listWidth, rowHeight);
            g.setColor(0xffffff);
            if (cursor != 0) {
                drawClippedText(itemDescriptions[cursor - 1], 5, 99, listWidth - 1, 6, marqueeOffset, false, g);
            }
            return;
        }
        state = 29;
    }

    /**
     * Draws text inside a box of the given number of lines and scrolls it upwards when it does not fit.
     */
    public void drawScrollingText(String text, char sep, int x, int y, int lines, Graphics g) {
        g.setClip(x, y, canvasWidth, lines * rowHeight);
        int h = drawWrappedText(text, sep, x, lineY, Graphics.TOP | Graphics.LEFT, g);
        g.setClip(0, 0, canvasWidth, canvasHeight);

        // h is the line count from drawWrappedText; text that fits into the box does not move.
        if (h <= lines) {
            return;
        }

        if (lineY + h * rowHeight <= y) {
            // text scrolled out completely, restart below the box
            scrollBack = true;
            scrollRemain = 0;
            lineY = y + lines * rowHeight;
        }
        // Two alternating phases: a pause counting marqueeTick through 10 frames, then a scroll
        // that raises the text by half a row per frame until it has moved one box height, lines *
        // rowHeight, after which the pause starts again.
        if (!scrollBack) {
            marqueeTick++;
            marqueeTick %= 10;
            if (marqueeTick == 0) {
                scrollBack = true;
                scrollRemain = 0;
            }
        } else {
            lineY -= rowHeight / 2;
            scrollRemain += rowHeight / 2;
            if (scrollRemain >= lines * rowHeight) {
                scrollBack = false;
            }
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Profile screen 37: labels on the left and values from canvasWidth / 2, rows spaced by the
     * font height plus 5. The nickname scrolls within 50 pixels, and the fifth row, whose label is
     * empty, shows title from the left edge.
     */
    public void drawPersonalInfo(Graphics g) {
        drawHeader(g);
        int startY = 24;
        g.setColor(0xffffff);
        String s = null;
        for (int i = profileLabels.length - 1; i >= 0; --i) {
            g.drawString(profileLabels[i], 5, 5 + startY + (5 + smallFont.getHeight()) * i, Graphics.LEFT | Graphics.TOP);
            switch (i) {
                case 0:
                    s = nickname;
                    break;
                case 1:
                    s = userId;
                    break;
                case 2:
                    s = password;
                    break;
                case 3:
                    s = Integer.toString(money);
                    break;
                case 4:
                    s = title;
                    break;
                default:
                    break;
            }
            if (i != 4) {
                if (i == 0) {
                    drawClippedText(s, canvasWidth / 2, 5 + startY + (5 + smallFont.getHeight()) * i, 50, 3, marqueeOffset, false, g);
                } else {
                    g.drawString(s, canvasWidth / 2, 5 + startY + (5 + smallFont.getHeight()) * i, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.drawString(s, 5, 5 + startY + (5 + smallFont.getHeight()) * i, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    // item shop
    public void drawShopScreen(Graphics g) {
        // Shop screen 23: the name and price columns, the money left in the bottom bar and, with
        // detailOpen, a panel from y 50 showing the highlighted row's name, price and description.
        drawHeader(g);
        g.setColor(0xffffff);
        if (shopTable != null) {
            drawTable(4, 23, priceHeaderX, priceValueX, priceHeaders, shopTable, g);
        }

        // remaining money
        g.setColor(0x999999);
        g.fillRect(4, 98, listWidth, rowHeight);
        g.setColor(0xc7c7c7);
        g.drawRect(4, 98, listWidth, rowHeight);
        g.setColor(0xffffff);
        g.drawString("\u5269\u4f59\u91d1\u94b1\uff1a", 4, 99, Graphics.LEFT | Graphics.TOP);
        g.drawString(new StringBuffer().append(" ").append(money).toString(), 4 + smallFont.stringWidth("\u5269\u4f59\u91d1\u94b1\uff1a"), 99, Graphics.LEFT | Graphics.TOP);

        if (detailOpen) {
            g.setColor(0x999999);
            g.fillRect(0, 50, canvasWidth, canvasHeight - 50);
            g.setColor(0xffffff);
            int startY = 50 + 5;
            for (int j = priceHeaders.length - 1; j >= 0; --j) {
                g.drawString(new StringBuffer().append(priceHeaders[j]).append(":").toString(), 2, startY + rowHeight * j, Graphics.LEFT | Graphics.TOP);
                // shopTable is [column][row], so j picks name or price and cursor the row.
                g.drawString(shopTable[j][cursor], canvasWidth / 2 - 20, startY + rowHeight * j, Graphics.LEFT | Graphics.TOP);
            }
            g.drawString("\u8be6\u7ec6\u8bf4\u660e\uff1a", 2, startY + rowHeight * 2, Graphics.LEFT | Graphics.TOP);
            drawClippedText(itemDescriptions[cursor], 2, startY + rowHeight * 3, canvasWidth - 4, 6, marqueeOffset, false, g);
            g.drawRect(0, 50, canvasWidth - 1, canvasHeight - 50 - 1);
            return;
        }
    }

    /**
     * Medal ranking screen 40: a strip of level names slides into place at x 25, and once it rests
     * the medal grid for levelIndex is drawn inside a frame.
     */
    public void drawGoldRanking(Graphics g) {
        drawHeader(g);
        g.setColor(0x000000);
        // Drawn twice, in black one pixel down and right and then in colour, giving a shadow; the
        // level names below use the same pattern.
        g.drawString("\u91d1\u724c\u699c", (canvasWidth - smallFont.stringWidth("\u91d1\u724c\u699c")) / 2 + 1, 19, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffc000);
        g.drawString("\u91d1\u724c\u699c", (canvasWidth - smallFont.stringWidth("\u91d1\u724c\u699c")) / 2, 18, Graphics.LEFT | Graphics.TOP);
        // Moves the strip 5 pixels per frame towards x 25 and marks it resting there; from 33 + 40
        // = 73 it takes 10 frames going left.
        switch (slideState) {
            case 0:
                slideX += 5;
                if (slideX >= 25) {
                    slideState = 1;
                    slideX = 25;
                }
                break;

            case 2:
                slideX -= 5;
                if (slideX <= 25) {
                    slideX = 25;
                    slideState = 1;
                }
                break;

            default:
                break;
        }

        g.setColor(0xcecece);
        g.fillRect(slideX - 1, 0, 2 + smallFont.stringWidth(levelNames[levelIndex]), 16);
        // previous level name, right aligned before the current one
        if (levelIndex != 0) {
            g.setColor(0x000000);
            g.drawString(levelNames[levelIndex - 1], 1 + slideX - 8, 3, Graphics.RIGHT | Graphics.TOP);
            g.setColor(0x6a6a6a);
            g.drawString(levelNames[levelIndex - 1], slideX - 8, 2, Graphics.RIGHT | Graphics.TOP);
        } else {
            g.setColor(0x000000);
            g.drawString(levelNames[levelNames.length - 1], 1 + slideX - 8, 3, Graphics.RIGHT | Graphics.TOP);
            g.setColor(0x6a6a6a);
            g.drawString(levelNames[levelNames.length - 1], slideX - 8, 2, Graphics.RIGHT | Graphics.TOP);
        }
        // Draws four names from levelIndex on, wrapping by modulo, each placed 8 pixels after the
        // previous name's width; the first is white and the others grey.
        int x = slideX;
        for (int i = 0; i < 4; i++) {
            int levelNum = (levelIndex + i) % levelNames.length;
            g.setColor(0x000000);
            g.drawString(levelNames[levelNum], x + 1, 3, Graphics.LEFT | Graphics.TOP);
            if (i != 0) {
                g.setColor(0x6a6a6a);
            } else {
                g.setColor(0xffffff);
            }
            g.drawString(levelNames[levelNum], x, 2, Graphics.LEFT | Graphics.TOP);
            g.setColor(0x6a6a6a);
            g.fillRect(x - 5, 2 + smallFont.getHeight() - 2, 2, 2);
            x = x + 8 + smallFont.stringWidth(levelNames[levelNum]);
        }

        // While the strip slides, the grid is not drawn.
        if (slideState != 1) {
            return;
        }
        final int GRID_LEFT_PADDING = 10;
        final int GRID_TOP_PADDING = 45;
        final int CELL_WIDTH = 40;
        final int CELL_HEIGHT = smallFont.getHeight() + 3;

        // drawFrame takes a centre, so 64, 73 with size 109 by 72 puts the box corner at 10, 37.
        drawFrame(64, 73, 109, 72, 0x9c9c9c, g);
        // gridCells row r is drawn as a column at x 10 + 40 r and its entry c on the line at 45 +
        // c cell heights, so the labels form the left column and the values the right.
        for (int r = gridCells.length - 1; r >= 0; --r) {
            for (int c = gridCells[r].length - 1; c >= 0; --c) {
                if (r != 0) {
                    // fillMedalGrid sets slotEmpty when the level has no medal row.
                    if (slotEmpty) {
                        drawWrappedText("\u7a7a", '\n', GRID_LEFT_PADDING + r * CELL_WIDTH + 10, GRID_TOP_PADDING + c * CELL_HEIGHT, Graphics.TOP | Graphics.LEFT, g);
                    } else {
                        g.setColor(0x000000);
                        drawClippedText(gridCells[r][c], GRID_LEFT_PADDING + r * CELL_WIDTH + 1, 1 + GRID_TOP_PADDING + c * CELL_HEIGHT, 60, 3, marqueeTrack, false, g);
                        g.setColor(0xffffff);
                        drawClippedText(gridCells[r][c], GRID_LEFT_PADDING + r * CELL_WIDTH, GRID_TOP_PADDING + c * CELL_HEIGHT, 60, 3, marqueeOffset, false, g);
                    }
                } else {
                    drawWrappedText(gridCells[r][c], '\n', GRID_LEFT_PADDING + r * CELL_WIDTH, GRID_TOP_PADDING + c * CELL_HEIGHT, Graphics.TOP | Graphics.LEFT, g);
                }
            }
        }
    }

    /**
     * Draws a box centred on the given point: a black outline, a white outline one pixel smaller
     * at the same corner, and a fill in color 2 pixels inside; the centre parameter hides the
     * field of the same name.
     */
    public void drawFrame(int centerX, int centerY, int w, int h, int color, Graphics g) {
        int x = centerX - w / 2, y = centerY - h / 2;
        g.setColor(0x000000);
        g.drawRect(x - 3, y - 3, w + 5, h + 5);
        g.setColor(0xffffff);
        g.drawRect(x - 3, y - 3, w + 4, h + 4);
        g.setColor(color);
        g.fillRect(x - 2, y - 2, w + 4, h + 4);
    }

    /**
     * Rival screen 39: the three rivals with their best times and, below, either the player's own
     * name and team value or a first-time line; without a bestTable it sends the player back to
     * the item screen 25.
     */
    public void drawParticipants(Graphics g) {
        if (bestTable == null) {
            state = 25;
            return;
        }
        drawHeader(g);
        if (bestTable != null) {
            drawTable(4, 23, bestHeaderX, bestValueX, bestHeaders, bestTable, g);
        }
        g.setColor(0x999999);
        g.fillRect(4, 98, listWidth, rowHeight);
        g.setColor(0xc7c7c7);
        g.drawRect(4, 98, listWidth, rowHeight);
        g.setColor(0xffffff);
        if (firstTime) {
            g.drawString("\u60a8\u662f\u7b2c\u4e00\u6b21\u53c2\u52a0\u8be5\u9879\u76ee", 4, 99, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString(nickname, bestValueX[0], 99, Graphics.LEFT | Graphics.TOP);
            g.drawString(myTeam, 4 + bestValueX[1], 99, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Ranking screen 21: help text before any search, else the rows from request 5 and a bottom
     * line with the player's own entry when the searched type is theirs; the player-type popup is
     * drawn on top while picking.
     */
    public void drawRankingList(Graphics g) {
        drawHeader(g);
        g.setColor(0xffffff);
        if (searchResults == null) {
            drawWrappedText(new StringBuffer().append("\u6309\u5de6\u529f\u80fd\u952e,\n\u9009\u62e9\u67e5\u8be2\u7684\u9009\u624b\u7c7b\u578b\u3002\n\u60a8\u662f").append(title).append("\u8fd0\u52a8\u5458").toString(), '\n', 4, 45, Graphics.TOP | Graphics.LEFT, g);
        } else {
            drawTable(4, 23, rankingHeaderX, rankingValueX, rankingHeaders, searchResults, g);
            g.setColor(0x999999);
            g.fillRect(4, 98, listWidth, rowHeight);
            g.setColor(0xc7c7c7);
            g.drawRect(4, 98, listWidth, rowHeight);
            g.setColor(0xffffff);
            if (hasRecord) {
                if (notEntered) {
                    g.drawString("\u60a8\u8fd8\u6ca1\u6709\u53c2\u52a0\u8fc7\u8be5\u9879\u76ee", 4, 99, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawString(Integer.toString(myScore), 4 + rankingValueX[0], 99, Graphics.LEFT | Graphics.TOP);
                    drawClippedText(nickname, 4 + rankingValueX[1], 99, 40, 3, marqueeTrack, false, g);
                    g.drawString(myTeam, listWidth - 2, 99, Graphics.RIGHT | Graphics.TOP);
                }
            } else {
                g.drawString(new StringBuffer().append("\u60a8\u662f").append(title).toString(), 4, 99, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (pickingPlayerType) {
            // popup with the player types, the middle row is the selected one
            final int PLAYER_TYPE_COUNT = playerTypeNames.length;
            // At most 4 rows are shown, and the highlighted row is row SUB_MENU_ROWS / 2.
            final int SUB_MENU_ROWS = playerTypeNames.length > 4 ? 4 : playerTypeNames.length;
            int maxWidth = 0;
            final int height = rowHeight * SUB_MENU_ROWS;
            for (int ai = 0; ai < playerTypeNames.length; ++ai) {
                maxWidth = Math.max(smallFont.stringWidth(playerTypeNames[ai]), maxWidth);
            }
            // Top of the popup rows, placed so they end one row height and 3 pixels above the
            // bottom of the canvas.
            final int y = canvasHeight - rowHeight * (SUB_MENU_ROWS + 1) - 3;
            drawFrame((maxWidth + 8) / 2, 85, maxWidth + 8, height, 0x9c9c9c, g);
            g.setColor(0xffc000);
            g.fillRect(0, y + rowHeight * (SUB_MENU_ROWS / 2) + 1, maxWidth + 12 - 2, rowHeight);
            // Shows up to 4 player types with playerTypeOffset in the middle row, and indices wrap once.
            // With 5 types and playerTypeOffset 0 it shows 3, 4, 0, 1 with 0 highlighted.
            int a = playerTypeOffset + SUB_MENU_ROWS / 2 + SUB_MENU_ROWS % 2;
            int b = playerTypeOffset - SUB_MENU_ROWS / 2;
            for (int i = b, j = 0; i < a; ++i, ++j) {
                final int py = y + rowHeight * j + 2;
                if (j == SUB_MENU_ROWS / 2) {
                    g.setColor(0x000000);
                } else {
                    g.setColor(0xffffff);
                }

                if (i >= PLAYER_TYPE_COUNT) {
                    g.drawString(playerTypeNames[i % PLAYER_TYPE_COUNT], 6, py, Graphics.LEFT | Graphics.TOP);
                } else if (i >= 0) {
                    g.drawString(playerTypeNames[i], 6, py, Graphics.LEFT | Graphics.TOP);
                } else if (i < 0) {
                    g.drawString(playerTypeNames[i + PLAYER_TYPE_COUNT], 6, py, Graphics.LEFT | Graphics.TOP);
                }
            }
            return;
        }
    }

    // loading bar shown while a request is running
    public void drawLoadingBar(Graphics g) {
        // Loading screen for a running request; besides drawing, its first call after startRequest
        // starts the request thread.
        drawHeader(g);

        final int BAR_HEIGHT = 14;
        final int BAR_WIDTH = 114;
        int x = (canvasWidth - BAR_WIDTH) / 2;
        g.setColor(0xffffff);
        g.fillRect(x, 70, BAR_WIDTH, BAR_HEIGHT);
        g.setColor(0x000000);
        g.drawRect(x, 70, BAR_WIDTH, BAR_HEIGHT);

        ++barPhase;
        barPhase %= barColors.length;
        g.setClip(x + 2, 72, BAR_WIDTH - 3, BAR_HEIGHT - 3);

        // Each of the 8 bands is 114 / 8 = 14 pixels wide and uses colour barPhase + col, so the
        // pattern shifts by one band per frame.
        int h = BAR_WIDTH / barColors.length;
        for (int col = barColors.length - 1; col >= 0; --col) {
            g.setColor(barColors[(barPhase + col) % barColors.length]);
            g.fillRect(x + 2 + h * col, 72, h, BAR_HEIGHT - 3);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xffffff);
        g.drawString(loadingText, x, 68, Graphics.BOTTOM | Graphics.LEFT);
        if (requestType != 15 && requestType != 13 && requestType != 10) {
            // only these requests can be cancelled
            g.setColor(0xffc000);
            g.drawString("\u53d6\u6d88", canvasWidth - 1, canvasHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // needThread is cleared before the start, so later frames do not start a second thread for
        // the same request.
        if (needThread) {
            needThread = false;
            new Thread(this).start();
        }
    }

    /**
     * Name grid for screens 31 and 42: 65 cells of cellSprite, 13 per row at a 9-pixel pitch from
     * 8, 60, the highlighted cell taken from the sprite row at source y 7, and above the grid the
     * typed characters with a marker at the next position.
     */
    public void drawNameInput(byte[] nameBuffer, Graphics g) {
        final byte LETTER_LEFT = 8;
        final byte LETTER_TOP = 60;
        final byte LETTER_WIDTH = 9;

        drawHeader(g);
        g.setColor(0xffffff);
        if (state == 42) {
            g.drawString("\u8f93\u5165\u60a8\u7684\u540d\u5b57", promptX, 21, 0);
        } else if (state == 31) {
            g.drawString("\u8bf7\u8f93\u5165\u6635\u79f0", promptX, 21, 0);
        }

        for (int i = 0; i < 65; ++i) {
            // Cell i sits at column i % 13 and row i / 13; cell 40 is column 1 of row 3, at x 17
            // and y 87.
            canvas.drawSprite(LETTER_LEFT + i % 13 * LETTER_WIDTH, LETTER_TOP + i / 13 * LETTER_WIDTH, 7, 7, 7 * i, 0, cellSprite);
        }

        canvas.drawSprite(LETTER_LEFT + charIndex % 13 * LETTER_WIDTH, LETTER_TOP + charIndex / 13 * LETTER_WIDTH, 7, 7, 7 * charIndex, 7, cellSprite);
        if (nameBuffer != null) {
            for (int i = 0; i < inputLength; i++) {
                // Stored values are cell index plus 1, so the source cell is value - 1.
                canvas.drawSprite(inputX + i * LETTER_WIDTH, 45, 7, 7, 7 * (nameBuffer[i] - 1), 0, cellSprite);
            }
        }
        if (inputLength != 6) {
            canvas.drawSprite(inputX + inputLength * LETTER_WIDTH, 45, 7, 7, 7 * 65, 0, cellSprite);
        }
        // Slots after the marker get a 1-pixel-high slice of the same cell used for the marker, at
        // y 51.
        for (int i = inputLength + 1; i < 6; i++) {
            canvas.drawSprite(inputX + i * LETTER_WIDTH, 51, 7, 1, 7 * 65, 0, cellSprite);
        }
    }

    /**
     * Sets per-screen labels for one frame, draws them at the two bottom corners and restores the
     * defaults. Screens without a case, such as the menus, draw no labels, while 31, 38 and 42
     * draw the defaults.
     */
    public void drawSoftKeys(Graphics g) {
        g.setColor(255, 192, 0);
        switch (state) {
            case 17:
            case 40:
                leftKey = "";
                break;
            case 18:
                leftKey = "\u9009\u62e9";
                break;
            case 21:
                leftKey = "\u9009\u62e9";
                break;
            case 23:
                if (detailOpen) {
                    leftKey = "\u79df\u7528";
                } else {
                    leftKey = "\u9009\u62e9";
                }
                break;
            case 25:
                if (useMode) {
                    leftKey = "\u786e\u5b9a";
                    rightKey = "\u53d6\u6d88\u4f7f\u7528";
                } else {
                    leftKey = "\u4f7f\u7528";
                }
                if (cursor == 0) {
                    leftKey = "\u786e\u5b9a";
                }
                break;
            case 31:
            case 38:
            case 42:
                break;
            case 34:
                leftKey = "\u7ffb\u9875";
                rightKey = "\u9000\u51fa";
                break;
            case 36:
                leftKey = "\u8fdb\u5165";
                rightKey = "";
                break;
            case 37:
                leftKey = "\u66f4\u6539\u6635\u79f0";
                break;
            case 39:
                leftKey = "\u5f00\u59cb\u6bd4\u8d5b";
                break;
            default:
                return;
        }
        g.drawString(leftKey, 1, canvasHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(rightKey, canvasWidth - 1, canvasHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        leftKey = "\u786e\u5b9a";
        rightKey = "\u8fd4\u56de";
    }

    /**
     * Draws text split at the separator, one piece per line, with a shadow.
     *
     * @return the number of lines drawn
     */
    public static int drawWrappedText(String text, char separator, int startX, int startY, int anchor, Graphics g) {
        int lines = 0, prev = 0;
        int next = 0;
        // The loop runs while prev <= length, so text ending in the separator gives a last empty
        // line and empty text still counts 1; "a\nb" and "a\n" both return 2.
        while (prev <= text.length()) {
            next = text.indexOf(separator, prev);
            if (next < 0) {
                next = text.length();
            }
            String piece = text.substring(prev, next);
            g.setColor(0x000000);
            g.drawString(piece, startX + 1, startY + 1 + lines * rowHeight, anchor);
            g.setColor(0xffffff);
            g.drawString(piece, startX, startY + lines * rowHeight, anchor);
            prev = next + 1;
            ++lines;
        }
        return lines;
    }

    // prompt box at the bottom of the screen
    public void drawPromptPanel(Graphics g) {
        // The panel starts 4 font heights below the 16-pixel title bar.
        final int panelY = 16 + smallFont.getHeight() * 4;
        g.setColor(0x999999);
        g.fillRect(0, panelY, canvasWidth, canvasHeight - panelY);
        drawWrappedText(promptText, '\n', 4, panelY + 4, Graphics.TOP | Graphics.LEFT, g);
        g.drawRect(0, panelY, canvasWidth - 1, canvasHeight - panelY - 1);
        // On the no-items prompt after request 12 the two keys get shop and race labels for this
        // frame.
        if (promptReturn == 23 && requestType == 12) {
            leftKey = "\u53bb\u9053\u5177\u5c4b";
            rightKey = "\u5f00\u59cb\u6bd4\u8d5b";
        }
        g.setColor(0x000000);
        g.drawString(leftKey, 5, canvasHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(rightKey, canvasWidth - 5, canvasHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(0xffffff);
        g.drawString(leftKey, 4, canvasHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(rightKey, canvasWidth - 4, canvasHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        leftKey = "\u786e\u5b9a";
        rightKey = "\u8fd4\u56de";
    }

    // title bar and background
    public void drawHeader(Graphics g) {
        // A 16-pixel title bar and the body background below it; the title is drawn after
        // headerSprite's width, and screen 40 leaves out headerSprite where its level strip is
        // drawn.
        g.setColor(0x999999);
        g.fillRect(0, 0, canvasWidth, 16);

        if (state != 40) {
            canvas.drawSprite(0, 0, headerSprite.width, headerSprite.height, 0, 0, headerSprite);
        }
        g.setColor(0xffffff);
        drawWrappedText(titleText, '\n', headerSprite.width, 2, Graphics.LEFT | Graphics.TOP, g);
        canvas.drawSprite(0, 16, canvasWidth, canvasHeight - 16, 0, 0, bodySprite);
    }

    public void setTitle(String title) {
        titleText = title;
    }

    /**
     * Draws visibleRows entries from scrollTop at x, y in rows of font height + 4, with a grey bar
     * on selectedRow and an icon left of each row; the first and last rows blink arrows while
     * entries lie above or below. It lowers visibleRows to the list length, and keyPressed then
     * clamps with that value.
     */
    public void drawTextList(int x, int y, String[] contentArray, Graphics g) {
        if (contentArray != null && contentArray.length != 0) {
            int maxSize = contentArray.length;
            int HEIGHT = smallFont.getHeight() + 4;
            g.setColor(0xc7c7c7);
            if (visibleRows > maxSize) {
                visibleRows = maxSize;
            }
            g.fillRect(0, y + HEIGHT * selectedRow, canvasWidth, HEIGHT);
            for (int w = visibleRows - 1; w >= 0; w--) {
                int spriteIndex;
                if (w != selectedRow) {
                    g.setColor(0xffffff);
                    spriteIndex = 0;
                } else {
                    g.setColor(0x000000);
                    spriteIndex = 1;
                }
                if (w == 0) {
                    if (scrollTop != 0) {
                        // blinking up arrow
                        arrowUpBlink++;
                        arrowUpBlink %= 2;
                        if (arrowUpBlink == 0) {
                            spriteIndex = 6;
                        } else {
                            spriteIndex = 7;
                        }
                    }
                } else if (w == visibleRows - 1 && scrollTop != maxSize - visibleRows) {
                    // blinking down arrow
                    arrowDownBlink++;
                    arrowDownBlink %= 2;
                    if (arrowDownBlink == 1) {
                        spriteIndex = 8;
                    } else {
                        spriteIndex = 9;
                    }
                }
                canvas.drawSprite(x - 14, y + HEIGHT * w + 2, 14, 14, 14 * spriteIndex, 0, iconSprite);
                g.drawString(contentArray[scrollTop + w], x + 4, y + HEIGHT * w + 2, Graphics.LEFT | Graphics.TOP);
            }
            return;
        }
    }

    /**
     * Draws dataArray[column][row] in a 70-pixel bordered box: headers at x + offsets[c] on the
     * first line and visibleRows rows from scrollTop below, one rowHeight apart. Nothing is drawn
     * unless headers and data have the same number of columns. Colours and how each column is
     * drawn depend on state, and blinking arrows on the right show whether rows lie above or
     * below.
     */
    public void drawTable(int x, int y, int[] offsets, int[] contentArrayPos, String[] headerArray, String[][] dataArray, Graphics g) {
        if (dataArray != null && headerArray != null && headerArray.length == dataArray.length) {
            int maxSize = dataArray[0].length;
            int columnCount = headerArray.length;
            if (visibleRows > maxSize) {
                visibleRows = maxSize;
            }

            g.setColor(0x999999);
            g.fillRect(x, y - 1, listWidth, 70);
            g.setColor(0x5f5f5f);
            g.fillRect(x + 103, y - 1 + 14, 14, 56);
            g.setColor(0xc7c7c7);
            // No highlight on the rival and result screens, nor on 25 while an item is picked.
            if (state != 39 && state != 38 && (!useMode || state != 25)) {
                // selection highlight
                g.fillRect(x, y + rowHeight * (selectedRow + 1) - 1, 103, rowHeight);
            }
            g.drawRect(x, y - 1, listWidth, 70);
            g.drawLine(x, y - 1 + rowHeight, x + listWidth - 1, y - 1 + rowHeight);

            for (int c = 0; c < columnCount; c++) {
                g.setColor(0x000000);
                g.drawString(headerArray[c], x + offsets[c], y, Graphics.LEFT | Graphics.TOP);
                for (int r = visibleRows - 1; r >= 0; r--) {
                    if (r == selectedRow && state != 39 && state != 38) {
                        g.setColor(0x000000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    // Red marks bought rows on 23, the picked item on 25 and the player's own row
                    // on 38.
                    if (state == 23) {
                        if (purchased[scrollTop + r]) {
                            g.setColor(0xff0000);
                        }
                    } else if (state == 25) {
                        if (useMode && useIndex + 1 == scrollTop + r) {
                            g.setColor(0xff0000);
                        }
                    } else if (state == 38 && r == ownRank - 1) {
                        // ownRank is set by enterScreen(38).
                        g.setColor(0xff0000);
                    }
                    // The last column is right-aligned at its x; on 38 it holds raw scores passed
                    // through formatTime.
                    if (c == columnCount - 1) {
                        if (state == 38) {
                            g.drawString(SwimRaceScene.formatTime(Integer.parseInt(dataArray[c][scrollTop + r])), x + contentArrayPos[c], y + rowHeight * (r + 1), Graphics.RIGHT | Graphics.TOP);
                        } else {
                            g.drawString(dataArray[c][scrollTop + r], x + contentArrayPos[c], y + rowHeight * (r + 1), Graphics.RIGHT | Graphics.TOP);
                        }
                    } else if (c == 1 && (state == 21 || state == 38 || state == 17)) {
                        if (r != selectedRow && state != 38) {
                            if (state == 17) {
                                drawClippedText(dataArray[c][scrollTop + r], x + contentArrayPos[c], y + rowHeight * (r + 1), 40, 3, marqueeTrack, false, g);
                            } else {
                                drawClippedText(dataArray[c][scrollTop + r], x + contentArrayPos[c], y + rowHeight * (r + 1), 40, 3, marqueeOffset, true, g);
                            }
                        } else {
                            drawClippedText(dataArray[c][scrollTop + r], x + contentArrayPos[c], y + rowHeight * (r + 1), 40, 3, marqueeOffset, false, g);
                        }
                    } else if (c == 0 && state == 39) {
                        drawClippedText(dataArray[c][scrollTop + r], x + contentArrayPos[c], y + rowHeight * (r + 1), 40, 3, marqueeOffset, false, g);
                    } else {
                        g.drawString(dataArray[c][scrollTop + r], x + contentArrayPos[c], y + rowHeight * (r + 1), Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            int arrowUp = 2;
            int arrowDown = 4;
            // The up arrow alternates between icons 2 and 3 while scrollTop is above 0, and the
            // down arrow between 4 and 5 while rows remain below; otherwise icons 2 and 4 stay.
            if (scrollTop != 0) {
                arrowDownBlink++;
                arrowDownBlink %= 2;
                if (arrowDownBlink == 0) {
                    arrowUp = 3;
                }
            }
            if (scrollTop != maxSize - visibleRows) {
                arrowUpBlink++;
                arrowUpBlink %= 2;
                if (arrowUpBlink == 0) {
                    arrowDown = 5;
                }
            }

            canvas.drawSprite(x + listWidth - 14 - 1, y + 14 - 1, 14, 14, 14 * arrowUp, 0, iconSprite);
            canvas.drawSprite(x + listWidth - 14 - 1, y + 70 - 14, 14, 14, 14 * arrowDown, 0, iconSprite);
            return;
        }
    }

    /**
     * Draws text within maxWidth; longer text either scrolls as a marquee using tick[0] or is cut off with "...".
     */
    public void drawClippedText(String text, int x, int y, int maxWidth, int menuScrollSpeed, int[] tick, boolean scaleByWidth, Graphics g) {
        if (smallFont.stringWidth(text) <= maxWidth) {
            g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            if (!scaleByWidth) {
                g.setClip(x, y, maxWidth, smallFont.getHeight());
                // tick[0] is the right edge of the text and moves left by menuScrollSpeed per
                // call; once it passes x - 2 it jumps to x + maxWidth + width, so the text
                // re-enters from the right. With x 5, maxWidth 40 and width 60 it restarts at 105
                // and drops below 3 after 35 calls at speed 3. Texts sharing one array move it
                // once per call each.
                tick[0] -= menuScrollSpeed;
                if (tick[0] < x - 2) {
                    tick[0] = x + maxWidth + smallFont.stringWidth(text);
                } else {
                    g.drawString(text, tick[0], y, Graphics.RIGHT | Graphics.TOP);
                }
            } else {
                // Otherwise the text is cut before the width of "..." and "..." is drawn
                // right-aligned at x + maxWidth.
                g.setClip(x, y, maxWidth - smallFont.stringWidth("..."), smallFont.getHeight());
                g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
                g.setClip(x + maxWidth - smallFont.stringWidth("..."), y, smallFont.stringWidth("..."), smallFont.getHeight());
                g.drawString("...", x + maxWidth, y, Graphics.RIGHT | Graphics.TOP);
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Runs one request on its own thread: builds the body for requestType, posts it, parses the
     * reply, then sets state to resultScreen and clears loading. Cases that need more data call
     * startRequest and return, leaving loading set so the next frame starts the follow-up; a
     * cancel seen at any check returns without touching state.
     */
    public void run() {
        try {
            requestBody = null;
            switch (requestType) {
                case 4:
                    requestBody = "2&3&1";
                    break;
                case 5:
                    if (pageStart < 1) {
                        pageStart = 1;
                    }
                    // Ranking page: level code, chosen player type id and the range pageStart to
                    // pageStart + 4; pageStart is raised to 1 if an undo took it below.
                    requestBody = new StringBuffer().append("2&4&").append(levelCodes[levelIndex]).append('&').append(playerTypeIds[playerTypePick]).append('&').append(pageStart).append('&').append(pageStart + 4).toString();
                    break;
                case 6:
                    // On the rival screen the level code 4 and the player's own type go out;
                    // elsewhere the chosen level and player type.
                    if (state == 39) {
                        requestBody = new StringBuffer().append("2&5&4&").append(playerCode).append('&').append(roundA).append('&').append(roundB).toString();
                        break;
                    }
                    requestBody = new StringBuffer().append("2&5&").append(levelCodes[levelIndex]).append('&').append(playerTypeIds[playerTypePick]).append('&').append(roundA).append('&').append(roundB).toString();
                    break;
                case 7:
                    requestBody = "2&6&0&3&1";
                    break;
                case 9:
                    requestBody = "0&4&1";
                    recordText = "";
                    break;
                case 10:
                    // Sends field 0 of the highlighted shop row.
                    requestBody = new StringBuffer().append("4&2&").append(shopPrices[cursor]).toString();
                    break;
                case 11:
                    requestBody = "4&1&4&1";
                    break;
                case 12:
                    requestBody = "4&3&4&1";
                    break;
                case 13:
                    // upload the score and the results of the other entrants
                    requestBody = new StringBuffer().append("3&2&4&").append(SwimRaceScene.lastScore).append('\r').append('\n').append(4).append('&').append(3).append('\r').append('\n').toString();
                    for (int i = 0; i < 4; i++) {
                        // Rows whose id equals userId are skipped, which leaves the three rivals;
                        // each adds rank text, score, id and the player's own type code.
                        if (!rankIds[i].equals(userId)) {
                            requestBody = new StringBuffer().append(requestBody).append(rankTable[0][i]).append('&').append(rankTable[2][i]).append('&').append(rankIds[i]).append('&').append(Integer.toString(playerCode)).append('\r').append('\n').toString();
                        }
                    }
                    break;
                case 14:
                    requestBody = "2&7&1";
                    break;
                case 15:
                    // Sends field 0 of the picked item.
                    requestBody = new StringBuffer().append("4&4&4&").append(itemCosts[useIndex]).toString();
                    break;
                case 17:
                    GameCanvas.raceScene.initRivals();
                    // Sorts the three rivals by ascending score with a bubble sort, moving the
                    // names with them.
                    for (int ii = 0; ii < rankScores.length; ii++) {
                        for (int j = 0; j < rankScores.length - 1; j++) {
                            if (rankScores[j] > rankScores[j + 1]) {
                                int tempScore = rankScores[j];
                                rankScores[j] = rankScores[j + 1];
                                rankScores[j + 1] = tempScore;
                                String tempName = rankNames[j];
                                rankNames[j] = rankNames[j + 1];
                                rankNames[j + 1] = tempName;
                            }
                        }
                    }
                    requestBody = "3&3&4&3";
                    break;
                case 18:
                    requestBody = "5&1&1";
                    break;
                case 19:
                    if (pageStart < 1) {
                        pageStart = 1;
                    }
                    requestBody = new StringBuffer().append("5&2&").append(pageStart).append('&').append(pageStart + 4).append('&').append(1).toString();
                    break;
                case 20:
                    // Sends the new nickname and the stored password.
                    requestBody = new StringBuffer().append("0&5&").append(inputText).append('&').append(password).append('&').append(1).toString();
                    break;
                default:
                    break;
            }
            requestStage = 2;
            if (cancelled) {
                return;
            }
            // The request runs on a thread that drawLoadingBar starts. A case below that calls
            // startRequest and returns leaves loading and needThread set, so the next repaint
            // starts the chained request on a new thread.
            response = postRequest(requestBody);
            if (cancelled) {
                return;
            }
            requestStage = 6;
            System.gc();
            // A null or empty reply goes to the else branch below as a network error.
            if (response != null && response.length != 0) {
                int[] ss = null;
                switch (requestType) {
                    case 4: {
                        ss = new int[]{0, 1};
                        String[][] s = parseTable(response, ss);
                        if (s != null) {
                            levelCodes = new byte[s[0].length];
                            for (int j = s[0].length - 1; j >= 0; --j) {
                                levelCodes[j] = Byte.parseByte(s[0][j]);
                            }
                            levelNames = s[1];
                            // Login goes on to the player-type list (request 14) and keeps
                            // returnScreen and screen 36. The chain 9, 4, 14 and, when
                            // meetingJoined, 18 ends on 36 after success and goes back to
                            // returnScreen on failure.
                            startRequest((byte) 14, returnScreen, (byte) 36, "\u4e0b\u8f7d\u7b49\u7ea7\u540d\u79f0\u5217\u8868");
                            return;
                        }
                    }
                    // falls through when the list could not be parsed
                    case 5:
                        if (state == 21) {
                            ss = new int[]{0, 3, 2};
                        }
                        tableData = parseTable(response, ss);
                        if (tableData != null) {
                            // A page with fewer than 5 rows is the last one, which stops paging
                            // down.
                            if (this.rowCount < 5) {
                                lastPage = true;
                            } else {
                                lastPage = false;
                            }
                            if (state == 21) {
                                searchResults = tableData;
                                // For the player's own type, the own score is fetched as well
                                // (request 6) before the loading screen ends.
                                if (playerTypeIds[playerTypePick] == playerCode) {
                                    hasRecord = true;
                                    startRequest((byte) 6, state, state, "\u67e5\u8be2\u81ea\u5df1\u7684\u6210\u7ee9");
                                    return;
                                }
                                hasRecord = false;
                            }
                        } else {
                            // A failed page falls back to returnScreen and undoes the page move.
                            resultScreen = returnScreen;
                            if (scrollDown) {
                                pageStart -= 4;
                            } else {
                                pageStart += 4;
                            }
                        }
                        break;
                    case 6: {
                        int[] columns = {0, 2};
                        String[][] s = parseTable(response, columns);
                        if (s != null) {
                            if (state == 21) {
                                notEntered = false;
                            } else if (state == 39) {
                                firstTime = false;
                            }
                            // Own score from field 0 and team value from field 2; when the player
                            // has no result, showErrorResponse has set notEntered or firstTime
                            // instead and s is null.
                            myScore = Integer.parseInt(s[0][0]);
                            myTeam = s[1][0];
                        }
                        if (state == 39) {
                            // On the rival screen the rival list follows with request 17, which
                            // falls back to 25.
                            bestTable = null;
                            startRequest((byte) 17, (byte) 25, (byte) 39, "\u83b7\u53d6\u6bd4\u8d5b\u9009\u624b\uff01");
                            return;
                        }
                        break;
                    }
                    case 7: {
                        int[] columns = {0, 2, 5, 8};
                        tableData = parseTable(response, columns);
                        if (tableData != null) {
                            // Fills the medal grid for levelIndex, which handleHomeMenuKey points
                            // at code 4 before this request.
                            fillMedalGrid();
                            break;
                        }
                        resultScreen = returnScreen;
                        break;
                    }
                    case 9:
                        parseLoginResponse(response);
                        if (serverCode == 0) {
                            lineY = 16;
                            startRequest((byte) 4, returnScreen, (byte) 36, "\u4e0b\u8f7d\u6240\u6709\u9879\u76ee\u5217\u8868");
                            return;
                        }
                        break;
                    case 10:
                        try {
                            String s1 = (new String(response, "UTF-8")).trim();
                            // A reply starting with "0" is success, and its last '&' field is the
                            // new money amount. Anything else goes to showErrorResponse as an error
                            // line.
                            if (s1.substring(0, 1).equals("0")) {
                                money = Integer.parseInt(s1.substring(s1.lastIndexOf('&') + 1).trim());
                                purchased[cursor] = true;
                                detailOpen = false;
                                break;
                            }
                            showErrorResponse(s1.toCharArray());
                            return;
                        } catch (UnsupportedEncodingException uee) {
                            break;
                        }
                    case 11: {
                        int[] columns = {0, 1, 2, 3, 4};
                        tableData = parseTable(response, columns);
                        if (tableData != null) {
                            // The arrays are sized by rowCount from the header line.
                            shopPrices = new int[this.rowCount];
                            itemDescriptions = tableData[4];
                            purchased = new boolean[this.rowCount];
                            shopTable = new String[priceHeaders.length][this.rowCount];
                            for (int i = tableData[0].length - 1; i >= 0; --i) {
                                shopPrices[i] = Integer.parseInt(tableData[0][i].trim());
                            }
                            for (int i = shopTable.length - 1; i >= 0; --i) {
                                // shopTable[0] is field 1 and shopTable[1] field 2 of each row.
                                shopTable[i] = tableData[i + 1];
                            }
                            break;
                        }
                        // On a parse failure the screen goes back to returnScreen at once.
                        state = returnScreen;
                        return;
                    }
                    case 12: {
                        int[] columns = {0, 1, 2, 3, 4};
                        tableData = parseTable(response, columns);
                        if (tableData != null) {
                            itemCosts = new int[this.rowCount];
                            itemTable = new String[itemHeaders.length][this.rowCount];
                            // Field 0 is sent when an item is used (request 15) and field 3
                            // becomes speedBonus. The table shows field 2, then field 1.
                            for (int i = this.rowCount - 1; i >= 0; --i) {
                                itemCosts[i] = Integer.parseInt(tableData[0][i].trim());
                            }
                            itemTable[0] = tableData[2];
                            itemTable[1] = tableData[1];
                            itemIds = tableData[3];
                            itemDescriptions = tableData[4];
                            // first row is the "no item" choice
                            String[][] expanded = new String[itemHeaders.length][this.rowCount + 1];
                            expanded[0][0] = "\u4e0d\u4f7f\u7528\u9053\u5177";
                            expanded[1][0] = "";
                            for (int i = expanded.length - 1; i >= 0; --i) {
                                // Copies each column one row down, leaving row 0 for the no-item
                                // entry.
                                System.arraycopy(itemTable[i], 0, expanded[i], 1, this.rowCount);
                            }
                            itemTable = expanded;
                            break;
                        }
                        state = returnScreen;
                        itemTable = null;
                        return;
                    }
                    case 13:
                        try {
                            String s1 = (new String(response, "UTF-8")).trim();
                            if (s1.substring(0, 1).equals("0")) {
                                bestTable = null;
                                // Reads the '&' fields after the status character: field 2 is the
                                // new player type and the text after the last '&' the money. For
                                // "0&5&120", field 1 is empty, playerCode becomes 5 and money 120.
                                int from = 1;
                                int field = 0;
                                int sep;
                                for (; (sep = s1.indexOf('&', from)) != -1; from = sep + 1) {
                                    String sub = s1.substring(from, sep).trim();
                                    switch (++field) {
                                        case 2:
                                            playerCode = Integer.parseInt(sub);
                                            title = getPlayerTypeName(playerCode);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                money = Integer.parseInt(s1.substring(from).trim());
                                // The success prompt leads to 29 on either key.
                                setPendingPrompt((byte) 29, (byte) 29, "\u4e0a\u4f20\u6210\u7ee9\u6210\u529f\uff01\n\u4f60\u7684\u91d1\u94b1\u6570\u4e3a:" + money + "\n" + title);
                                break;
                            }
                            showErrorResponse(s1.toCharArray());
                            return;
                        } catch (UnsupportedEncodingException uee) {
                            break;
                        }
                    case 14: {
                        int[] columns = {0, 1};
                        String[][] s = parseTable(response, columns);
                        if (s != null) {
                            playerTypeIds = new int[s[0].length];
                            for (int i = s[0].length - 1; i >= 0; --i) {
                                playerTypeIds[i] = Integer.parseInt(s[0][i]);
                            }
                            playerTypeNames = s[1];
                            if (meetingJoined) {
                                startRequest((byte) 18, returnScreen, (byte) 36, "\u4e0b\u8f7d\u6d3b\u52a8\u5217\u8868");
                                return;
                            }
                            break;
                        }
                        // Without a player-type list the meeting request is skipped by clearing
                        // meetingJoined.
                        meetingJoined = false;
                        break;
                    }
                    case 15:
                        if (response[0] == '0') {
                            // The race empties the sprite pool, so it waits for update to finish
                            // drawing this screen on the paint thread.
                            synchronized (this) {
                                openSwimRace();
                            }
                            break;
                        }
                        setPendingPrompt((byte) 39, (byte) 39, "\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\u3002\n\u8fd8\u8981\u5f00\u59cb\u6bd4\u8d5b\u5417\uff1f");
                        loading = false;
                        return;
                    case 17: {
                        // Result columns: [0] field 1 names, [1] field 5 shown times, [2] field 4
                        // raw scores, [3] field 6, [4] field 0 ids.
                        int[] columns = {1, 5, 4, 6, 0};
                        tableData = parseTable(response, columns);
                        if (tableData != null) {
                            bestTable = new String[2][3];
                            for (int i = bestTable.length - 1; i >= 0; --i) {
                                for (int j = this.rowCount - 1; j >= 0; --j) {
                                    bestTable[i][j] = tableData[i][j];
                                    rankIds[j] = tableData[4][j];
                                }
                            }
                            // fill missing rivals with the local records
                            if (this.rowCount < 3) {
                                for (int k = this.rowCount; k < 3; k++) {
                                    bestTable[0][k] = rankNames[k];
                                    bestTable[1][k] = SwimRaceScene.formatTime(rankScores[k]);
                                    rankIds[k] = "0";
                                }
                            }
                            // rankNames now shares the shown name column and rankScores takes the
                            // raw scores of the server rows, so enterScreen(38) ranks the player
                            // against these after the race.
                            rankNames = bestTable[0];
                            for (int i = 0; i < this.rowCount; i++) {
                                rankScores[i] = Integer.parseInt(tableData[2][i]);
                            }
                        } else {
                            fillDefaultRanking();
                        }
                        // Request 17 sets the screen itself and returns, skipping the resultScreen
                        // step below.
                        loading = false;
                        state = 39;
                        return;
                    }
                    case 18:
                        parseTable(response, new int[]{0, 1});
                        if (serverCode == 0) {
                            // meetingName is the header text before the first '&', and subtitle
                            // everything after it.
                            meetingName = rawResponse.substring(0, rawResponse.indexOf('&'));
                            subtitle = rawResponse.substring(rawResponse.indexOf('&') + 1);
                            // Rebuilds the home menu with the meeting name as entry 3, the 7-entry
                            // layout handleHomeMenuKey reads when meetingJoined.
                            homeMenuItems = new String[]{"\u5f00     \u59cb", "\u9053 \u5177 \u5c4b", "\u91d1 \u724c \u699c", meetingName, "\u9009\u624b\u6392\u540d", "\u4e2a\u4eba\u4fe1\u606f", "\u8fd4     \u56de"};
                            break;
                        }
                        meetingJoined = false;
                        break;
                    case 19:
                        parseTable(response, new int[]{0});
                        if (serverCode == 0) {
                            if (this.rowCount < 5) {
                                lastPage = true;
                            } else {
                                lastPage = false;
                            }
                            // the header line holds the column titles and the detail line
                            int t = Integer.parseInt(getField(rawResponse, '&', 0));
                            // t is the number of header fields; for "A&B&C&D&E&F&5", t is 7,
                            // detailLine is field 4 "D" and the titles are fields 1 to 3.
                            detailLine = getField(rawResponse, '&', t - 3);
                            columnTitles = new String[t - 4];
                            columnXs = new int[columnTitles.length];
                            columnStarts = new int[columnTitles.length];
                            for (int i = 0; i < columnTitles.length; ++i) {
                                columnTitles[i] = getField(rawResponse, '&', i + 1);
                            }

                            int[] columns = new int[columnTitles.length];
                            for (int i = columns.length - 1; i >= 0; --i) {
                                columns[i] = i;
                            }
                            // Parses the rows again, taking fields 0 to n - 1 as the n columns.
                            tableData = parseTable(response, columns);
                            columnStarts[0] = 3;
                            columnXs[0] = 3;
                            switch (columnTitles.length) {
                                case 3: {
                                    // With 3 columns the middle header is centred as in
                                    // rankingHeaderX, and its values use rankingValueX[1].
                                    int middle = (listWidth - (columnStarts[0] + 10 + smallFont.stringWidth(columnTitles[0]) + smallFont.stringWidth(columnTitles[2]) + smallFont.stringWidth(columnTitles[1]))) / 2 + smallFont.stringWidth(columnTitles[0]) + columnStarts[0];
                                    columnStarts[1] = middle;
                                    columnXs[1] = rankingValueX[1];
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (columnTitles.length != 1) {
                                // The last header is right-aligned 10 pixels inside listWidth, and
                                // its values, which drawTable draws right-aligned, end at 101.
                                columnStarts[columnStarts.length - 1] = listWidth - smallFont.stringWidth(columnTitles[columnStarts.length - 1]) - 10;
                                columnXs[columnXs.length - 1] = 101;
                            }
                            break;
                        }
                        // A failed page undoes the page move.
                        if (scrollDown) {
                            pageStart -= 4;
                            break;
                        }
                        pageStart += 4;
                        break;
                    case 20:
                        parseTable(response, new int[]{0});
                        if (serverCode == 0) {
                            // On success the header line holds the account values; field 2 is the
                            // new nickname and field 3 the password.
                            nickname = getField(rawResponse, '&', 2);
                            password = getField(rawResponse, '&', 3);
                        }
                        break;
                    default:
                        break;
                }
                // A cancel during parsing leaves the screen keyPressed has set.
                if (cancelled) {
                    return;
                }
                requestStage = 10;
                // Every path that reaches this line leaves resultScreen as the screen to show after
                // a handled reply. A successful request keeps the third startRequest argument, and
                // the parse-failure branches above overwrite it with returnScreen.
                state = resultScreen;
            } else {
                // No reply: the rival download falls back to local rivals, the item requests offer
                // to race anyway, and anything else shows a network error and undoes a page move.
                loading = false;
                if (requestType == 17) {
                    fillDefaultRanking();
                    state = 39;
                    return;
                }
                if (requestType == 15) {
                    setPendingPrompt((byte) 39, (byte) 39, "\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\u3002\n\u8fd8\u8981\u5f00\u59cb\u6bd4\u8d5b\u5417\uff1f");
                    return;
                }
                if (requestType == 12) {
                    // This prompt goes to screen 22 on -7 and to 39 on -6, where keyPressed starts
                    // the race.
                    setPendingPrompt((byte) 22, (byte) 39, "\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\u3002\n\u8fd8\u8981\u5f00\u59cb\u6bd4\u8d5b\u5417\uff1f");
                    return;
                }
                setPendingPrompt(returnScreen, returnScreen, "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");
                if (requestType == 5 || requestType == 19) {
                    if (scrollDown) {
                        pageStart -= 4;
                    } else {
                        pageStart += 4;
                    }
                }
            }
            loading = false;
        } catch (Exception ex) {
            state = returnScreen;
            loading = false;
        } finally {
            System.gc();
        }
    }

    /**
     * Builds the rival table from the local records.
     */
    public void fillDefaultRanking() {
        bestTable = new String[2][3];
        // Shares rankNames as the name column and formats rankScores; ids are set to "0", the same
        // marker request 17 uses for local rows.
        bestTable[0] = rankNames;
        for (int i = bestTable[1].length - 1; i >= 0; --i) {
            bestTable[1][i] = SwimRaceScene.formatTime(rankScores[i]);
            rankIds[i] = "0";
        }
    }

    /**
     * Fills the medal grid with the row of the selected level, if there is one.
     */
    public void fillMedalGrid() {
        // Looks for the level's code in column 0 of tableData; the loop runs down to 0 without
        // stopping, so the first matching row wins. Columns 1 to 3 of that row become
        // gridCells[1], and without a match slotEmpty is set and gridCells[1] keeps its old
        // values.
        boolean found = false;
        int where = 0;
        for (int j = rowCount - 1; j >= 0; --j) {
            if (Byte.parseByte(tableData[0][j]) == levelCodes[levelIndex]) {
                found = true;
                where = j;
            }
        }
        if (found) {
            slotEmpty = false;
            String[] slot = new String[3];
            for (int j = tableData.length - 1; j >= 1; --j) {
                slot[j - 1] = tableData[j][where];
            }
            gridCells[1] = slot;
            return;
        }
        slotEmpty = true;
    }

    /**
     * Returns the field with the 1-based index; index 0 returns the number of fields.
     */
    public static String getField(String result, char separator, int index) {
        if (result != null && result.length() != 0) {
            int count = 0;
            int lastSep = 0;
            int nextSep;
            // Walks separators from the left, counting fields. For "a&b&c", index 2 stops on the
            // second search and returns "b", index 3 runs to the end and returns "c", index 4
            // returns null and index 0 returns "3".
            while (true) {
                nextSep = result.indexOf(separator, lastSep);
                count++;
                if (nextSep == -1) {
                    nextSep = result.length();
                    break;
                }
                if (index != 0 && count == index) {
                    break;
                }
                lastSep = nextSep + 1;
            }
            if (index == 0) {
                return Integer.toString(count);
            }
            if (count == index) {
                return result.substring(lastSep, nextSep);
            }
            return null;
        }
        // A null or empty string counts as 0 fields.
        if (index == 0) {
            return "0";
        }
        return null;
    }

    // parses the login reply: status line, row count, news rows and the account row
    public void parseLoginResponse(byte[] res) {
        // Reads CRLF-ended lines: status, number of news lines, that many news lines appended to
        // recordText, then the account row of 9 '&' fields. It stops early at an empty line, and
        // reaching the end without one sets serverCode -1 and a server error prompt.
        String tdata = null;
        try {
            tdata = new String(res, "UTF-8");
        } catch (UnsupportedEncodingException ueex) {
        }
        char[] data = tdata.toCharArray();
        int j = 0;
        int lineCount = 0;
        int idx = 0;
        StringBuffer cLine = new StringBuffer(20);
        do {
            cLine.append(data[idx]);
            if (data[idx] == '\r' && data[idx + 1] == '\n') {
                if (++lineCount == 1) {
                    // Only the first two characters are read as the code; a nonzero code shows the
                    // error, but the loop goes on reading.
                    serverCode = Byte.parseByte(cLine.toString().substring(0, 2).trim());
                    if (serverCode != 0) {
                        showErrorResponse(cLine.toString().toCharArray());
                    }
                } else if (lineCount == 2) {
                    String n = cLine.toString().trim();
                    try {
                        rowCount = Integer.parseInt(n);
                    } catch (Exception ex) {
                        return;
                    }
                    requestStage = 7;
                } else {
                    // j counts news lines; the line after rowCount of them is the account row.
                    if (j == rowCount) {
                        String s = cLine.toString().trim();
                        userId = getField(s, '&', 1);
                        nickname = getField(s, '&', 2);
                        password = getField(s, '&', 3);
                        teamCount = Integer.parseInt(getField(s, '&', 4));
                        maxEntries = Integer.parseInt(getField(s, '&', 5));
                        playerCode = Integer.parseInt(getField(s, '&', 6));
                        money = Integer.parseInt(getField(s, '&', 7));
                        title = getField(s, '&', 8);
                        meetingJoined = Integer.parseInt(getField(s, '&', 9)) == 1;
                        // A new login clears the item choice, bought rows, search results and
                        // rivals left from an earlier account.
                        useMode = false;
                        useIndex = -1;
                        speedBonus = 0;
                        purchased = null;
                        searchResults = null;
                        bestTable = null;
                        return;
                    }
                    recordText = new StringBuffer().append(recordText).append(cLine.toString().trim()).toString();
                    ++j;
                    requestStage = 8;
                }
                cLine.delete(0, cLine.length());
                // An empty line right after this one ends the reply.
                if (data[idx + 2] == '\r' && data[idx + 3] == '\n') {
                    requestStage = 9;
                    return;
                }
            }
            ++idx;
        } while (idx != data.length - 1);
        serverCode = -1;
        setPendingPrompt(returnScreen, returnScreen, "\u670d\u52a1\u5668\u53d1\u751f\u9519\u8bef\uff0c\n\u8bf7\u7a0d\u540e\u767b\u9646");
    }

    /**
     * Parses a table reply: status line, header line ending with the row count, then one row per line.
     * contentArrayPos gives for each result column the index of the '&' separated field to take.
     */
    public String[][] parseTable(byte[] res, int[] contentArrayPos) {
        String tdata = null;
        try {
            tdata = new String(res, "UTF-8");
        } catch (UnsupportedEncodingException ueex) {
        }
        char[] data = tdata.toCharArray();
        // One result column per entry of contentArrayPos, each sized by the row count of the
        // header line.
        int columns = contentArrayPos.length;
        String[][] result = null;
        int j = 0;
        int lineCount = 0;
        int idx = 0;
        StringBuffer cLine = new StringBuffer(20);
        do {
            cLine.append(data[idx]);
            if (data[idx] == '\r' && data[idx + 1] == '\n') {
                if (++lineCount == 1) {
                    serverCode = Byte.parseByte(cLine.toString().substring(0, 2).trim());
                    if (serverCode != 0) {
                        showErrorResponse(data);
                        return null;
                    }
                } else if (lineCount != 2) {
                    int lastSep = 0;
                    String item = cLine.toString();
                    // For each wanted column the row is walked from its start to the field
                    // numbered pos; with "a&b&c" and pos 1 the walk stops on the second search and
                    // takes "b". If the row runs out first, pos stays above 0 and the placeholder
                    // is stored.
                    for (int i = 0; i != columns; ++i) {
                        int pos = contentArrayPos[i];
                        int next;
                        while (true) {
                            next = item.indexOf('&', lastSep);
                            if (next <= -1) {
                                next = item.length();
                                break;
                            }
                            if (pos-- <= 0) {
                                break;
                            }
                            lastSep = next + 1;
                        }
                        String field;
                        if (pos > 0) {
                            // the row has fewer fields
                            field = "\u7a7a";
                        } else {
                            field = item.substring(lastSep, next);
                        }
                        lastSep = 0;
                        // trim also removes the '\r' kept at the end of the line.
                        result[i][j] = field.trim();
                    }
                    ++j;
                    requestStage = 8;
                } else {
                    this.rawResponse = cLine.toString().trim();
                    // Requests 18 and 20 need only the header line in rawResponse and serverCode,
                    // so parsing stops here with null.
                    if (requestType == 18 || requestType == 20) {
                        return null;
                    }
                    int a = this.rawResponse.lastIndexOf('&');
                    // rowCount is the text after the last '&' of the header line, and the result
                    // is sized by it.
                    rowCount = Integer.parseInt(this.rawResponse.substring(a + 1));
                    result = new String[columns][rowCount];
                    requestStage = 7;
                }
                cLine.delete(0, cLine.length());
                // An empty line after this one ends the reply and returns the rows read so far.
                if (data[idx + 2] == '\r' && data[idx + 3] == '\n') {
                    requestStage = 9;
                    return result;
                }
            }
            ++idx;
        } while (idx != data.length - 1);
        // Reaching the end without an empty line counts as a server error.
        serverCode = -1;
        setPendingPrompt(returnScreen, returnScreen, "\u670d\u52a1\u5668\u53d1\u751f\u9519\u8bef\uff0c\n\u8bf7\u7a0d\u540e\u767b\u9646");
        return null;
    }

    /*
     * Shows the error message for a failed reply.
     */
    public void showErrorResponse(char[] response) {
        // The code is the text before the first space; without a space or a number, a generic
        // connection error is shown. Otherwise the message depends on requestType: 6 and 17 return
        // without a prompt, 12 offers the shop, and the others show a prompt leading back to
        // returnScreen on either key.
        String line = new String(response);
        int codeEnd = line.indexOf(" ", 0);
        try {
            serverCode = (byte) Integer.parseInt(line.substring(0, codeEnd));
        } catch (Exception ex) {
            loading = false;
            setPendingPrompt(returnScreen, returnScreen, "\u8fde\u63a5\u5931\u8d25\uff0c\n\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
            return;
        }
        String s = "\u8fde\u63a5\u5931\u8d25\uff0c\n\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002";
        switch (requestType) {
            case 4:
            case 14:
                s = "\u767b\u9646\u65f6\u53d1\u751f\u9519\u8bef\uff0c\n\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002";
                break;
            case 5:
                // An error on a ranking page marks the end and clears the results, so screen 21
                // shows its help text.
                lastPage = true;
                searchResults = null;
                s = "\u8be5\u9879\u76ee\u8fd8\u672a\u6709\u4eba\u53c2\u52a0\u8fc7\n\u6216\u6ca1\u6709\u6b64\u7c7b\u578b\u7684\u9009\u624b\u3002";
                break;
            case 6:
                // No own result: screen 21 shows the not-entered line and 39 the first-time line.
                if (state == 21) {
                    notEntered = true;
                } else if (state == 39) {
                    firstTime = true;
                }
                loading = false;
                return;
            case 7:
                s = "\u76ee\u524d\u6ca1\u6709\u4eba\u83b7\u5f97\u5956\u724c";
                break;
            case 10:
                s = "\u4ea4\u6613\u4e0d\u6210\u529f\u3002";
                break;
            case 11:
                s = "\u9053\u5177\u5c4b\u6682\u65f6\u4e0d\u5f00\u95e8";
                break;
            // Return screen 23 is what keyPressed and drawPromptPanel check to offer the shop.
            case 12:
                setPendingPrompt(returnScreen, (byte) 23, "\u6682\u65e0\u9053\u5177\uff0c\n\u8bf7\u5230\u9053\u5177\u5c4b\u79df\u7528\u3002");
                loading = false;
                return;
            case 13:
                s = "\u4e0a\u4f20\u6210\u7ee9\u5931\u8d25";
                break;
            case 17:
                return;
            case 20:
                s = "\u4fee\u6539\u6635\u79f0\u4e0d\u6210\u529f\uff01";
                break;
            default:
                // Unlisted requests add the numeric code to the message.
                s = "\u8fde\u63a5\u5931\u8d25\uff0c\n\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002\n" + serverCode;
                break;
        }
        loading = false;
        setPendingPrompt(returnScreen, returnScreen, s);
    }

    public String getPlayerTypeName(int code) {
        // Valid only after request 14 has filled playerTypeIds and playerTypeNames.
        for (int j = playerTypeIds.length - 1; j >= 0; --j) {
            if (playerTypeIds[j] == code) {
                return playerTypeNames[j];
            }
        }
        // An unknown code returns a fixed text instead of null.
        return "errorPostCode";
    }

    /**
     * User info screen 36 after login: the news scrolls in a 3-line box split at '|', and when the
     * last reply had code 0 the nickname with user id, the money and the title are shown below a
     * divider at y 57.
     */
    public void drawUserInfo(Graphics g) {
        drawHeader(g);
        g.setColor(0xffffff);
        drawScrollingText(this.recordText, '|', 5, 16, 3, g);

        // account info
        if (serverCode == 0) {
            final int USER_INFO_TOP = 62;

            g.setColor(0x999999);
            g.fillRect(0, 57, canvasWidth, 2);
            g.setColor(0xffffff);
            g.drawString(new StringBuffer().append(nickname).append("(").append(userId).append(")").toString(), 5, USER_INFO_TOP + (5 + smallFont.getHeight()) * 0, Graphics.LEFT | Graphics.TOP);
            g.drawString(new StringBuffer().append("\u91d1\u94b1\u6570\uff1a").append(money).toString(), 5, USER_INFO_TOP + (5 + smallFont.getHeight()) * 1, Graphics.LEFT | Graphics.TOP);
            g.drawString(title, 5, USER_INFO_TOP + (5 + smallFont.getHeight()) * 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Takes sprites from canvas in a fixed order, 6 or with demoMode 8, the same counts as the
     * resource paths the constructor queues, and clears useMode.
     */
    public void attach(GameCanvas owner) {
        cellSprite = canvas.nextSprite();
        iconSprite = canvas.nextSprite();
        bodySprite = canvas.nextSprite();
        headerSprite = canvas.nextSprite();
        bannerSprite = canvas.nextSprite();
        stripSprite = canvas.nextSprite();
        if (GameCanvas.demoMode) {
            logoSprite = canvas.nextSprite();
            backdropSprite = canvas.nextSprite();
        }
        useMode = false;
    }

    /**
     * Switches to a screen with scrollPos reset; for the result screen 38 it also ranks the
     * player's lastScore among the three rivals.
     */
    public void enterScreen(byte selectedScreen) {
        scrollPos = 0;
        state = selectedScreen;
        if (selectedScreen == 38) {
            // merge the own result into the rival results and sort by score
            String[] names = new String[4];
            for (int i = 2; i >= 0; --i) {
                names[i] = rankNames[i];
            }
            names[3] = nickname;
            rankIds[3] = userId;
            int[] scores = new int[4];
            for (int i = 2; i >= 0; --i) {
                scores[i] = rankScores[i];
            }
            scores[3] = SwimRaceScene.lastScore;
            // Lower scores rank first: rival scores 50, 70, 90 and an own 60 give 50, 60, 70, 90
            // with the player at rank 2. rankIds moves with the names so the player's row can be
            // found after sorting.
            for (int i = 0; i < scores.length; i++) {
                for (int k = 0; k < scores.length - 1; k++) {
                    if (scores[k] > scores[k + 1]) {
                        int tempScore = scores[k];
                        scores[k] = scores[k + 1];
                        scores[k + 1] = tempScore;
                        String tempName = names[k];
                        names[k] = names[k + 1];
                        names[k + 1] = tempName;
                        String tempId = rankIds[k];
                        rankIds[k] = rankIds[k + 1];
                        rankIds[k + 1] = tempId;
                    }
                }
            }
            rankTable = new String[3][4];
            for (int i = rankTable[0].length - 1; i >= 0; --i) {
                // rankTable[0] holds the rank texts "1" to "4", [1] the sorted names and [2] the
                // sorted scores as text.
                rankTable[0][i] = Integer.toString(i + 1);
            }
            rankTable[1] = names;
            for (int i = rankTable[2].length - 1; i >= 0; --i) {
                rankTable[2][i] = Integer.toString(scores[i]);
            }
            // own rank
            for (int i = rankIds.length - 1; i >= 0; --i) {
                // ownRank is 1-based, and it colours that row on the result screen.
                if (rankIds[i].equals(userId)) {
                    ownRank = i + 1;
                    selectedRow = ownRank - 1;
                }
            }
            System.gc();
            return;
        }
    }

    /**
     * Starts the intro; only the demoMode build shows the slogan and publisher pages.
     */
    public void startIntro() {
        // demoMode starts at phase 0 with scrollPos 0; otherwise phase 2 starts at -4, as it does
        // after phase 1.
        state = 43;
        if (GameCanvas.demoMode) {
            scrollPos = 0;
            introPhase = 0;
        } else {
            scrollPos = -4;
            introPhase = 2;
        }
    }

    /**
     * Inserts newScore with the typed name into the five ascending entries, moving worse ones down
     * and dropping the fifth; an empty slot, 0, takes any score. With 30, 40, 50, 60, 70 a score
     * of 55 goes to index 3 and 70 is dropped. A score no better than five filled entries is not
     * stored, and the table 41 is shown either way.
     */
    private void insertScore() {
        int i = 0;
        while (i < 5) {
            if (newScore >= recordScores[i] && recordScores[i] != 0) {
                i++;
                continue;
            }
            for (int k = 4; k > i; --k) {
                recordScores[k] = recordScores[k - 1];
                for (int j = 0; j < 6; j++) {
                    recordNames[k][j] = recordNames[k - 1][j];
                }
            }
            recordScores[i] = newScore;
            for (int j = 0; j < this.inputLength; j++) {
                recordNames[i][j] = scoreName[j];
            }
            for (int j = this.inputLength; j < 6; j++) {
                recordNames[i][j] = 0;
            }
            saveScores();
            break;
        }
        state = 41;
    }

    /**
     * Loads the table for sportType and picks the next screen: name entry 42 for a nonzero score
     * better than the fifth entry or when the fifth is empty, else the table 41. A score of 0
     * always shows the table.
     */
    public void checkHighScore(int score) {
        recordSlot = sportType;
        loadScores();
        newScore = score;
        if (newScore >= recordScores[4] && recordScores[4] != 0) {
            state = 41;
            return;
        }
        if (score != 0) {
            inputLength = 0;
            charIndex = 0;
            state = 42;
            return;
        }
        state = 41;
    }

    /**
     * Reads record recordSlot + 1, since record ids start at 1, into recordNames and recordScores;
     * if the store or record cannot be read, the arrays keep their earlier contents. The store is
     * closed before the bytes are parsed.
     */
    private void loadScores() {
        byte[] buffer;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Olympics2", false);
            buffer = store.getRecord(recordSlot + 1);
        } catch (RecordStoreException rse) {
            return;
        } finally {
            closeStore(store);
        }
        ByteArrayInputStream bi = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bi);
        try {
            for (int i = 0; i < 5; i++) {
                dis.read(recordNames[i], 0, 6);
                recordScores[i] = dis.readInt();
            }
        } catch (IOException ioe) {
        }
        buffer = null;
        bi = null;
        dis = null;
        System.gc();
    }

    /**
     * Writes the five entries in the 50-byte layout over record recordSlot + 1; a store error is
     * ignored and the store is closed in every case.
     */
    private void saveScores() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bo);
        try {
            for (int i = 0; i < 5; i++) {
                dos.write(recordNames[i], 0, 6);
                dos.writeInt(recordScores[i]);
            }
        } catch (IOException ioe) {
            return;
        }

        byte[] scores = bo.toByteArray();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Olympics2", false);
            store.setRecord(recordSlot + 1, scores, 0, scores.length);
        } catch (RecordStoreException rse) {
        } finally {
            closeStore(store);
        }

        bo = null;
        dos = null;
        scores = null;
        System.gc();
    }

    /**
     * Closes a store if one was opened and ignores errors, so callers can use it from finally.
     */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Local best scores screen 41: five rows 13 pixels apart, each with its rank digit, name and
     * time drawn from cellSprite; only the right label is drawn as a soft key.
     */
    private void drawScoreTable(Graphics g) {
        g.setColor(0xffffff);
        g.drawString("\u540d\u6b21", 8, 25, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u7528\u6237\u540d", 35, 25, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u5f97\u5206", 78, 25, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 5; i++) {
            int x = 15;
            int y = 32 + (i + 1) * 13;
            // Cell 53 + i is the grid cell for digit i + 1; cell 53 is stored as 54, which
            // encodeChars maps to '1'.
            canvas.drawSprite(x, y, 7, 7, 7 * (i + 53), 0, cellSprite);
            SwimRaceScene.drawTimeDigits(x + 65, y, recordScores[i], cellSprite, g);
            // A name ends at its first 0 byte or after 6 bytes.
            for (int j = 0; j < 6 && recordNames[i][j] != 0; j++) {
                canvas.drawSprite(x + 20 + 7 * j, y, 7, 7, (recordNames[i][j] - 1) * 7, 0, cellSprite);
            }
        }
        g.setColor(255, 192, 0);
        g.drawString("\u9000\u51fa", canvasWidth - 1, canvasHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
