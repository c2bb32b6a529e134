import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen extends FullCanvas implements Runnable {
    private int gameMode;
    private boolean paused;
    private int animState;
    private int frameCount;
    private int scrollY;
    private int score;
    private int textOffset;
    private Image[] images;
    private Font uiFont;
    private Random rand;
    private String guideTip;
    private int[] blockShape;
    private int chapter;      // save[34]
    private int[] blockBuf;   // level grid, 400 cells
    private int[] flagBits;
    private int cursorCol;
    private int mapDisplayMode;
    private int lastEffectSkill;
    private int[] inventory;
    private int statD;        // save[27:28]
    private int gold;         // save[25:26]
    private int areaX;        // save[4]
    private int areaY;        // save[5]
    private int currentHP;    // save[6]
    private int itemLimit;    // save[7]
    private int turnCount;    // save[8]
    private int cellFlagIdx;  // save[9]
    private int comboCount;   // save[10]
    private int dotondoriVariant; // save[11]
    private int statTranP;    // save[12]
    private int battleFlag;   // save[13]
    private int maxHP;        // save[14:15]
    private int damageCells;  // save[16:17]
    private int stepLimit;    // save[18:19]
    private int selectedItemIdor; // save[20:21]
    private int salt;         // save[22]
    private int cellPadding;  // save[23]
    private int flagD;        // save[24]
    private int effectBits;   // save[29]
    private int statE;        // save[30]
    private int attackBonusMax; // save[31]
    private int armorSlot;    // save[32]

    // Save record: bytes 0-3 hold the "data" header, followed by the packed state
    private byte[] saveBlob;

    private int[] cellFlags;  // packed per-area cell data, indexed by areaX + areaY * 7
    private int soundOn2;     // save[33]

    /**
     * Writes every persisted field into saveBlob at fixed offsets; the layout must match
     * unpackState byte for byte, and saveBlob must hold at least 1666 bytes.
     */
    private void packState() {
        // Single-byte fields keep only the low 8 bits and are read back sign-extended, so anything
        // outside -128..127 changes on reload (200 returns as -56).
        saveBlob[4] = (byte) areaX;
        saveBlob[5] = (byte) areaY;
        saveBlob[6] = (byte) currentHP;
        saveBlob[7] = (byte) itemLimit;
        saveBlob[8] = (byte) turnCount;
        saveBlob[9] = (byte) cellFlagIdx;
        saveBlob[10] = (byte) comboCount;
        saveBlob[11] = (byte) dotondoriVariant;
        saveBlob[12] = (byte) statTranP;
        saveBlob[13] = (byte) battleFlag;
        // Two-byte fields are stored high byte first; only the low 16 bits survive, so a value of
        // 70000 is saved and reloaded as 4464.
        saveBlob[14] = (byte) (maxHP >> 8);
        saveBlob[15] = (byte) maxHP;
        saveBlob[16] = (byte) (damageCells >> 8);
        saveBlob[17] = (byte) damageCells;
        saveBlob[18] = (byte) (stepLimit >> 8);
        saveBlob[19] = (byte) stepLimit;
        saveBlob[20] = (byte) (selectedItemIdor >> 8);
        saveBlob[21] = (byte) selectedItemIdor;
        saveBlob[22] = (byte) salt;
        saveBlob[23] = (byte) cellPadding;
        saveBlob[24] = (byte) flagD;
        saveBlob[25] = (byte) (gold >> 8);
        saveBlob[26] = (byte) gold;
        saveBlob[27] = (byte) (statD >> 8);
        saveBlob[28] = (byte) statD;
        saveBlob[29] = (byte) effectBits;
        saveBlob[30] = (byte) statE;
        saveBlob[31] = (byte) attackBonusMax;
        saveBlob[32] = (byte) armorSlot;
        saveBlob[33] = (byte) soundOn2;
        saveBlob[34] = (byte) chapter;
        // Inventory entries are truncated to one byte each; values above 127 come back negative
        // from unpackState because the read there does not mask.
        for (int i = 0; i < 20; i++) saveBlob[i + 35] = (byte) inventory[i];
        for (int i = 0; i < 400; i++) {
            // Each of the 400 grid cells takes four bytes, big-endian, at 55 + i*4, so the grid
            // fills bytes 55 to 1654 and the two flag words start right after at 1655.
            saveBlob[55 + (i << 2)] = (byte) (blockBuf[i] >>> 24);
            saveBlob[55 + (i << 2) + 1] = (byte) (blockBuf[i] >> 16);
            saveBlob[55 + (i << 2) + 2] = (byte) (blockBuf[i] >> 8);
            saveBlob[55 + (i << 2) + 3] = (byte) blockBuf[i];
        }
        saveBlob[1655] = (byte) (flagBits[0] >>> 24);
        saveBlob[1656] = (byte) (flagBits[0] >> 16);
        saveBlob[1657] = (byte) (flagBits[0] >> 8);
        saveBlob[1658] = (byte) flagBits[0];
        saveBlob[1659] = (byte) (flagBits[1] >>> 24);
        saveBlob[1660] = (byte) (flagBits[1] >> 16);
        saveBlob[1661] = (byte) (flagBits[1] >> 8);
        saveBlob[1662] = (byte) flagBits[1];
        saveBlob[1663] = (byte) cursorCol;
        saveBlob[1664] = (byte) mapDisplayMode;
        saveBlob[1665] = (byte) lastEffectSkill;
    }

    /**
     * Reverses packState at the same offsets. Byte 33 is written by packState but never read back
     * here, so soundOn2 keeps its in-memory value across a load.
     */
    private void unpackState() {
        areaX = saveBlob[4];
        areaY = saveBlob[5];
        currentHP = saveBlob[6];
        itemLimit = saveBlob[7];
        turnCount = saveBlob[8];
        cellFlagIdx = saveBlob[9];
        comboCount = saveBlob[10];
        dotondoriVariant = saveBlob[11];
        statTranP = saveBlob[12];
        battleFlag = saveBlob[13];
        // Masking the high byte with 65280 and the low byte with 255 stops sign extension, so
        // two-byte fields reload as 0..65535; bytes 0x01 0x2C give 300.
        maxHP = ((saveBlob[14] << 8) & 65280) + (saveBlob[15] & 255);
        damageCells = ((saveBlob[16] << 8) & 65280) + (saveBlob[17] & 255);
        stepLimit = ((saveBlob[18] << 8) & 65280) + (saveBlob[19] & 255);
        selectedItemIdor = ((saveBlob[20] << 8) & 65280) + (saveBlob[21] & 255);
        salt = saveBlob[22];
        cellPadding = saveBlob[23];
        flagD = saveBlob[24];
        gold = ((saveBlob[25] << 8) & 65280) + (saveBlob[26] & 255);
        statD = ((saveBlob[27] << 8) & 65280) + (saveBlob[28] & 255);
        effectBits = saveBlob[29];
        statE = saveBlob[30];
        attackBonusMax = saveBlob[31];
        armorSlot = saveBlob[32];
        chapter = saveBlob[34];
        for (int i = 0; i < 20; i++) inventory[i] = saveBlob[i + 35];
        for (int i = 0; i < 400; i++)
            blockBuf[i] = ((saveBlob[55 + (i << 2)] << 24) & -16777216)
                    + ((saveBlob[55 + (i << 2) + 1] << 16) & 16711680)
                    + ((saveBlob[55 + (i << 2) + 2] << 8) & 65280)
                    + (saveBlob[55 + (i << 2) + 3] & 255);
        flagBits[0] = ((saveBlob[1655] << 24) & -16777216) + ((saveBlob[1656] << 16) & 16711680)
                + ((saveBlob[1657] << 8) & 65280) + (saveBlob[1658] & 255);
        flagBits[1] = ((saveBlob[1659] << 24) & -16777216) + ((saveBlob[1660] << 16) & 16711680)
                + ((saveBlob[1661] << 8) & 65280) + (saveBlob[1662] & 255);
        cursorCol = saveBlob[1663];
        mapDisplayMode = saveBlob[1664];
        lastEffectSkill = saveBlob[1665];
    }

    /**
     * Reads record 1 of the "data" store into saveBlob. A missing record, store error or any other
     * exception leaves the blob as it was and stamps the header, so later checks see a
     * valid-looking save.
     */
    private void loadSave() {
        try {
            String recordStore = "data";
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(recordStore, true);
                byte[] record = rs.getRecord(1);
                // The store is closed and rs cleared before the copy, so the catch below never
                // closes it a second time.
                rs.closeRecordStore();
                rs = null;
                // Copies only as many bytes as the stored record holds; bytes past its end keep
                // their previous contents, and a record longer than saveBlob throws and lands in
                // the outer handler.
                for (int i = 0; i < record.length; i++) saveBlob[i] = record[i];
            } catch (RecordStoreException e) {
                if (rs != null) rs.closeRecordStore();
            }
            // The first four bytes must spell "data"; otherwise the header is written and the blob
            // is stored at once, so the next load passes this check.
            if (saveBlob[0] != (byte) "data".charAt(0) || saveBlob[1] != (byte) "data".charAt(1)
                    || saveBlob[2] != (byte) "data".charAt(2) || saveBlob[3] != (byte) "data".charAt(3)) {
                writeSaveHeader();
                storeSave();
            }
        } catch (Exception e) {
            // Any failure, including a missing record, only resets the header and does not write
            // the store.
            writeSaveHeader();
        }
    }

    /**
     * Writes saveBlob as record 1, adding it when the store is empty and overwriting it
     * afterwards; failures are swallowed, so a caller cannot tell whether the save reached
     * storage.
     */
    private void storeSave() {
        try {
            String recordStore = "data";
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(recordStore, true);
                // addRecord on an empty store gives the first record id 1, which is the id that
                // loadSave and setRecord use.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(saveBlob, 0, saveBlob.length);
                } else {
                    rs.setRecord(1, saveBlob, 0, saveBlob.length);
                }
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                if (rs != null) rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets bytes 0-3 to the characters of "data", the marker loadSave checks for.
     */
    private void writeSaveHeader() {
        saveBlob[0] = (byte) "data".charAt(0);
        saveBlob[1] = (byte) "data".charAt(1);
        saveBlob[2] = (byte) "data".charAt(2);
        saveBlob[3] = (byte) "data".charAt(3);
    }


    private void drawBlock(Graphics g, int px, int py, int config) {
        drawPiece(g, px, py, config);
    }

    /**
     * Rebuilds blockBuf as a filled border with one 6x24 template pasted in; comboCount must be 0,
     * 1 or 2, or the template read runs past the 432-entry table.
     */
    private void loadLevelTiles() {
        // Layout templates of 144 cells each, selected by comboCount
        int[] z = new int[432];
        z[0] = 724249387;
        z[1] = 724249344;
        z[2] = 505290270;
        z[3] = 505290240;
        z[4] = 724243991;
        z[5] = 371927808;
        z[6] = 370611991;
        z[7] = 370611712;
        z[8] = 505619235;
        z[9] = 589504000;
        z[10] = 722868025;
        z[11] = 387328768;
        z[12] = 371005725;
        z[13] = 370873856;
        z[14] = 503843338;
        z[15] = 168304128;
        z[16] = 18225926;
        z[17] = 454437632;
        z[18] = 369559047;
        z[19] = 369497600;
        z[20] = 503843338;
        z[21] = 168304128;
        z[22] = 18290182;
        z[23] = 370617088;
        z[24] = 370619671;
        z[25] = 386274816;
        z[26] = 505284618;
        z[27] = 136191488;
        z[28] = 16979718;
        z[29] = 386083584;
        z[30] = 369493510;
        z[31] = 101062144;
        z[32] = 522402570;
        z[33] = 136519680;
        z[34] = 16843525;
        z[35] = 50408192;
        z[36] = 387389190;
        z[37] = 387389184;
        z[38] = 555944201;
        z[39] = 153297408;
        z[40] = 84215045;
        z[41] = 16853760;
        z[48] = 721551877;
        z[49] = 33696512;
        z[50] = 269485317;
        z[51] = 84938752;
        z[52] = 85333783;
        z[53] = 387388928;
        z[54] = 724238853;
        z[55] = 36383488;
        z[56] = 269485317;
        z[57] = 84938752;
        z[58] = 85335325;
        z[59] = 939988480;
        z[60] = 724775173;
        z[61] = 84224768;
        z[62] = 269485317;
        z[63] = 823136256;
        z[64] = 85394950;
        z[65] = 119150080;
        z[66] = 721749253;
        z[67] = 84215040;
        z[68] = 218957061;
        z[69] = 84741376;
        z[70] = 84280886;
        z[71] = 101127680;
        z[72] = 721749253;
        z[73] = 84224768;
        z[74] = 269497093;
        z[75] = 84938752;
        z[76] = 34997766;
        z[77] = 101062144;
        z[78] = 724238853;
        z[79] = 36383488;
        z[80] = 269485317;
        z[81] = 84938752;
        z[82] = 35067654;
        z[83] = 102176512;
        z[84] = 721551877;
        z[85] = 33696512;
        z[86] = 269485317;
        z[87] = 84938752;
        z[88] = 33686018;
        z[89] = 33696512;
        z[96] = 721551877;
        z[97] = 33686016;
        z[98] = 269485317;
        z[99] = 84938752;
        z[100] = 370611991;
        z[101] = 387388928;
        z[102] = 721551877;
        z[103] = 87097856;
        z[104] = 269485317;
        z[105] = 84938752;
        z[106] = 370414614;
        z[107] = 471602688;
        z[108] = 722868005;
        z[109] = 369426944;
        z[110] = 269496581;
        z[111] = 84938752;
        z[112] = 369505814;
        z[113] = 889591296;
        z[114] = 722863622;
        z[115] = 369427712;
        z[116] = 218957061;
        z[117] = 856690688;
        z[118] = 370612503;
        z[119] = 420943360;
        z[120] = 722867206;
        z[121] = 369230336;
        z[122] = 269485317;
        z[123] = 84938752;
        z[124] = 386270726;
        z[125] = 104273408;
        z[126] = 722933527;
        z[127] = 386007552;
        z[128] = 269485317;
        z[129] = 84741376;
        z[130] = 101058054;
        z[131] = 101062144;
        z[132] = 724249387;
        z[133] = 724249344;
        z[134] = 724239621;
        z[135] = 86715136;
        z[136] = 387389207;
        z[137] = 387389184;
        z[144] = 370611991;
        z[145] = 369230336;
        z[146] = 505290270;
        z[147] = 505290240;
        z[148] = 269948439;
        z[149] = 370611712;
        z[150] = 371005959;
        z[151] = 369230336;
        z[152] = 505619235;
        z[153] = 589504000;
        z[154] = 268899860;
        z[155] = 370939392;
        z[156] = 372639288;
        z[157] = 369230336;
        z[158] = 503843386;
        z[159] = 168304128;
        z[160] = 268834358;
        z[161] = 372577792;
        z[162] = 387384855;
        z[163] = 386007552;
        z[164] = 503843338;
        z[165] = 168304128;
        z[166] = 268834585;
        z[167] = 387520000;
        z[168] = 50529541;
        z[169] = 33686016;
        z[170] = 503842826;
        z[171] = 134749696;
        z[172] = 268830214;
        z[173] = 101062144;
        z[174] = 50463237;
        z[175] = 33686016;
        z[176] = 503842826;
        z[177] = 134749696;
        z[178] = 269948678;
        z[179] = 102176512;
        z[180] = 724238853;
        z[181] = 35528192;
        z[182] = 503842826;
        z[183] = 134749696;
        z[184] = 505283077;
        z[185] = 84017664;
        z[192] = 721551877;
        z[193] = 270410496;
        z[194] = 505284618;
        z[195] = 136191488;
        z[196] = 589172741;
        z[197] = 86704640;
        z[198] = 370611973;
        z[199] = 270406656;
        z[200] = 589498378;
        z[201] = 136520448;
        z[202] = 136187909;
        z[203] = 84083200;
        z[204] = 371005957;
        z[205] = 270411008;
        z[206] = 589498633;
        z[207] = 153297664;
        z[208] = 136187909;
        z[209] = 86704640;
        z[210] = 372585989;
        z[211] = 270403584;
        z[212] = 134744072;
        z[213] = 134744064;
        z[214] = 136187909;
        z[215] = 822280704;
        z[216] = 369559045;
        z[217] = 270409216;
        z[218] = 505284616;
        z[219] = 136191488;
        z[220] = 505286661;
        z[221] = 86704640;
        z[222] = 387389189;
        z[223] = 270476032;
        z[224] = 589511432;
        z[225] = 992158464;
        z[226] = 589303813;
        z[227] = 84083200;
        z[228] = 33686021;
        z[229] = 270607104;
        z[230] = 589498633;
        z[231] = 153297664;
        z[232] = 589434885;
        z[233] = 86704640;
        z[240] = 33686021;
        z[241] = 84217856;
        z[242] = 269485317;
        z[243] = 84938752;
        z[244] = 269488133;
        z[245] = 84017664;
        z[246] = 370611991;
        z[247] = 369437440;
        z[248] = 271254789;
        z[249] = 86708224;
        z[250] = 722867973;
        z[251] = 85399040;
        z[252] = 369493557;
        z[253] = 369437440;
        z[254] = 271254789;
        z[255] = 858460160;
        z[256] = 722929157;
        z[257] = 84284928;
        z[258] = 371529497;
        z[259] = 386204928;
        z[260] = 218432773;
        z[261] = 84217088;
        z[262] = 84215091;
        z[263] = 84284928;
        z[264] = 369493510;
        z[265] = 100992256;
        z[266] = 218432773;
        z[267] = 84217088;
        z[268] = 84215045;
        z[269] = 84284928;
        z[270] = 371006727;
        z[271] = 369240832;
        z[272] = 271266053;
        z[273] = 86708224;
        z[274] = 722863622;
        z[275] = 926422528;
        z[276] = 387389207;
        z[277] = 386018048;
        z[278] = 271254789;
        z[279] = 86708224;
        z[280] = 722933527;
        z[281] = 387389184;
        z[288] = 741092352;
        z[290] = 505290270;
        z[291] = 505290240;
        z[293] = 741092352;
        z[294] = 741081088;
        z[296] = 505619235;
        z[297] = 589504000;
        z[299] = 2894848;
        z[300] = 738197504;
        z[302] = 503842824;
        z[303] = 134749696;
        z[305] = 11264;
        z[307] = 505290240;
        z[308] = 503842864;
        z[309] = 134749696;
        z[310] = 505290240;
        z[313] = 505619200;
        z[314] = 503842824;
        z[315] = 134749696;
        z[316] = 589504000;
        z[318] = 1184286;
        z[319] = 505619200;
        z[320] = 503842824;
        z[321] = 134749696;
        z[322] = 589504030;
        z[323] = 303169536;
        z[324] = 1184286;
        z[325] = 503842816;
        z[326] = 505284616;
        z[327] = 136191488;
        z[328] = 134749726;
        z[329] = 303169536;
        z[336] = 1184287;
        z[337] = 503842816;
        z[338] = 522061832;
        z[339] = 136192000;
        z[340] = 134749728;
        z[341] = 303169536;
        z[342] = 1184287;
        z[343] = 503842816;
        z[344] = 522127625;
        z[345] = 153100288;
        z[346] = 134749728;
        z[347] = 303169536;
        z[348] = 1184286;
        z[349] = 503849984;
        z[350] = 136251657;
        z[351] = 153094144;
        z[352] = 604511774;
        z[353] = 303169536;
        z[354] = 1184286;
        z[355] = 503842816;
        z[356] = 134744072;
        z[357] = 134744064;
        z[358] = 134749726;
        z[359] = 303169536;
        z[360] = 1184287;
        z[361] = 503849984;
        z[362] = 136579080;
        z[363] = 136579072;
        z[364] = 604511776;
        z[365] = 303169536;
        z[366] = 1184287;
        z[367] = 503842816;
        z[368] = 134744072;
        z[369] = 134744064;
        z[370] = 134749728;
        z[371] = 303169536;
        z[372] = 1184289;
        z[373] = 505290240;
        z[374] = 505284616;
        z[375] = 136191488;
        z[376] = 505290274;
        z[377] = 303169536;
        z[384] = 1184256;
        z[385] = 522396416;
        z[386] = 589498376;
        z[387] = 136520448;
        z[388] = 589504512;
        z[389] = 303169536;
        z[390] = 1184256;
        z[391] = 522396416;
        z[392] = 589498633;
        z[393] = 153297664;
        z[394] = 589504512;
        z[395] = 303169536;
        z[396] = 1184256;
        z[397] = 555950848;
        z[398] = 589498633;
        z[399] = 153297664;
        z[400] = 589504512;
        z[401] = 303169536;
        z[402] = 1184256;
        z[404] = 1285;
        z[405] = 83886080;
        z[407] = 303169536;
        z[408] = 1184274;
        z[409] = 303174144;
        z[410] = 303170821;
        z[411] = 85070336;
        z[412] = 303174162;
        z[413] = 303169536;
        z[414] = 739381778;
        z[415] = 303174144;
        z[416] = 303170821;
        z[417] = 85070336;
        z[418] = 303174162;
        z[419] = 303180800;
        z[420] = 741081088;
        z[422] = 1285;
        z[423] = 83886080;
        z[425] = 2894848;
        int[] x = z;
        // Every cell starts as the fill value, so cells the template does not cover keep it.
        for (int i = 0; i < 400; i++) blockBuf[i] = 724249387;
        // Copy the 6-wide template into the grid (10 cells per row, starting at row 8, column 2)
        for (int i = 0; i < 144; i++) {
            // Template cell i goes to column i % 6 + 2 and row i / 6 + 8 of a 10-wide grid; i = 7
            // gives 1 + 2 + 10 + 80 = 93, row 9 column 3.
            int pos = i % 6 + 2 + i / 6 * 10 + 80;
            blockBuf[pos] = x[i + comboCount * 144];
        }
        // These two cells are set after the template copy, so they override whatever the template
        // put there.
        blockBuf[324] = 724239621;
        blockBuf[325] = 86715136;
        // Runs after the grid is built so that trigger changes are drawn on top of the fresh
        // layout.
        checkTriggers();
    }

    /**
     * Applies flag-dependent changes to the freshly loaded layout; only templates 0 and 1 have
     * any.
     */
    private void checkTriggers() {
        if (comboCount == 0 && getEffectBit(4) != 0) setPixelChannel(9, 25, 21);
        if (comboCount == 1 && getFlag(7) != 0) {
            setPixelChannel(13, 15, 21);
        }
    }

    // Extracts one bit field of the current area's packed cell entry
    private int cellField(int f) {
        // Areas are numbered row-major in rows of seven, so areaX must stay within 0..6 and the
        // index within cellFlags; area (3, 2) uses entry 17.
        int i = areaX + areaY * 7;
        // Field layout, high to low: f0 bits 28-31, f1 bits 24-27, f2 bits 20-23, f3 bits 12-19,
        // f4 bits 8-11, f5 bits 0-7. Bits 16-19 are shared by f2 and f3. Any other f returns 0.
        if (f == 0) return (cellFlags[i] >> 28) & 15;
        if (f == 1) return (cellFlags[i] >> 24) & 15;
        if (f == 2) return (cellFlags[i] >> 20) & 15;
        if (f == 3) return (cellFlags[i] >> 12) & 255;
        if (f == 4) return (cellFlags[i] >> 8) & 15;
        if (f == 5) return cellFlags[i] & 255;
        return 0;
    }
}
