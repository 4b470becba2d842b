/*
 * Serves a ResourceBundle from a fixed open-addressing hash table built once at class load. A
 * static initializer rebuilds 633 strings from two scrambled character sources, then places them
 * into a 1442-slot array as key/value pairs. lookup finds a key's pair by double hashing over 721
 * pair positions, handleGetObject unwraps single-element String[] values to their first element,
 * and getKeys walks the occupied pairs in slot order. A static string field, assigned by the first
 * static block, changes how the key enumeration skips empty leading pairs. All lookups read arrays
 * that class initialization fills before any instance method can run.
 */
package com.jetbrains.toolbox.i18n;
import java.util.ResourceBundle;
import java.util.Enumeration;
import java.util.MissingResourceException;

/**
 * Supplies values to ResourceBundle.getObject through handleGetObject and its key set through
 * getKeys; keys missing here are left to ResourceBundle's parent chain.
 */
public class Messages_zh_CN extends ResourceBundle {
  /**
   * Shared static state read by each getKeys enumeration; when it holds null, that enumeration's
   * initial skip over empty pairs advances at most one pair.
   */
  private static String XmlUtilExa;

  static {
    // Runs before the decoding block below, because static initializers execute in textual order,
    // so the field is assigned before any table access.
    XmlUtilExa("");
  }

  /**
   * Holds the 633 unscrambled strings in the order they were produced; table entries and
   * get_msgid_plural_table refer to them by index.
   */
  private static final String[] decodedStrings;
  /**
   * Laid out as 721 pairs: the even slot 2*i holds a key and the odd slot 2*i+1 its value, and a
   * null key slot marks an empty pair that ends a probe.
   */
  private static final Object[] table;

    static {
        // Sized to the exact number of chunks the two sources yield; count is the next free index
        // and must never pass 633.
        String[] strings = new String[633];
        int count = 0;
        String s = "";
        int len = s.length();
        // Length of the first chunk; every later chunk's length is read from the single char that
        // precedes it in the source.
        int n = 17;
        // Starts one before the source so that the offs++ below points it at the first chunk
        // without a length char in front.
        int offs = -1;
        // Each chunk is unscrambled with key 63 in the first pass and key 116 in the following ones
        decoding:
        while (true) {
            // Reset on every pass through this outer loop, so every chunk of the first source is
            // unscrambled with 63.
            int key = 63;
            offs++;
            String chunk = s.substring(offs, offs + n);
            // -1 selects the default branch (first source); 0 selects the branch for the second
            // source, and is set only after the switch to it.
            int stage = -1;
            while (true) {
                int previousStage = stage;
                // toScrambledChars returns a fresh array, which unscramble then changes in place
                // and turns into an interned String.
                String decoded = unscramble(key, toScrambledChars(chunk));
                switch (stage) {
                    // Second-source chunk: store it and, while text remains, read the next length
                    // and break out of the switch to the lines that unscramble with key 116.
                    case 0: {
                        strings[count++] = decoded;
                        // offs now points at the length char after the chunk just stored; at or
                        // past the end, the whole decoding is finished.
                        if ((offs += n) < len) {
                            n = s.charAt(offs);
                            break;
                        }
                        // Leaves both loops; the only exit, reached after the last chunk of the
                        // second source.
                        break decoding;
                    }

                    // First-source chunk: store it and either continue the outer loop for the next
                    // chunk (key 63 again) or swap to the second source.
                    default: {
                        strings[count++] = decoded;
                        if ((offs += n) < len) {
                            n = s.charAt(offs);
                            // Jumps to the outer loop, which increments offs past the length char
                            // and cuts the next chunk.
                            continue decoding;
                        }
                        // First source exhausted: install the second source and its first chunk
                        // length of 5, with offs again one before the start.
                        s = "";
                        len = s.length();
                        n = 5;
                        offs = -1;
                        // Falls out of the switch into the key-116 setup, which cuts the second
                        // source's first chunk.
                        break;
                    }
                }
                // Reached only for chunks of the second source: after the swap from the default
                // branch, or after a break in case 0.
                key = 116;
                // Skips the length char (or moves from -1 to 0 right after the swap) before
                // cutting the chunk.
                offs++;
                chunk = s.substring(offs, offs + n);
                stage = 0;
            }
        }
        // Publishes the filled array to the static final field before the table below reads it.
        decodedStrings = strings;
        // 1442 = 721 * 2: one key slot and one value slot for each of the 721 hash positions that
        // lookup uses.
        table = new Object[1442];
        // Pair 0 gets its key as a literal rather than from the decoded strings; its value comes
        // from the next line.
        table[0] = "";
        table[1] = decodedStrings[382];
        table[4] = decodedStrings[80];
        table[5] = decodedStrings[226];
        table[16] = decodedStrings[426];
        table[17] = decodedStrings[300];
        table[18] = decodedStrings[68];
        table[19] = decodedStrings[115];
        table[20] = decodedStrings[127];
        table[21] = decodedStrings[494];
        table[22] = decodedStrings[457];
        table[23] = decodedStrings[491];
        table[24] = decodedStrings[134];
        table[25] = decodedStrings[57];
        table[30] = decodedStrings[23];
        table[31] = decodedStrings[371];
        table[42] = decodedStrings[419];
        table[43] = decodedStrings[6];
        table[44] = decodedStrings[317];
        table[45] = decodedStrings[176];
        table[46] = decodedStrings[76];
        // A value wrapped in a one-element String[] is returned as the array by lookup, but as its
        // first element by handleGetObject.
        table[47] = new String[]{decodedStrings[69]};
        table[48] = decodedStrings[327];
        table[49] = decodedStrings[332];
        table[50] = decodedStrings[593];
        table[51] = decodedStrings[573];
        table[54] = decodedStrings[596];
        table[55] = decodedStrings[485];
        table[56] = decodedStrings[411];
        table[57] = decodedStrings[284];
        table[60] = decodedStrings[94];
        table[61] = decodedStrings[227];
        table[64] = decodedStrings[30];
        table[65] = decodedStrings[147];
        table[66] = decodedStrings[539];
        table[67] = decodedStrings[323];
        table[74] = decodedStrings[318];
        table[75] = decodedStrings[565];
        table[78] = decodedStrings[585];
        table[79] = decodedStrings[247];
        table[82] = decodedStrings[351];
        table[83] = decodedStrings[178];
        table[84] = decodedStrings[412];
        table[85] = decodedStrings[530];
        table[88] = decodedStrings[214];
        table[89] = decodedStrings[597];
        table[90] = decodedStrings[610];
        table[91] = decodedStrings[197];
        table[92] = decodedStrings[110];
        table[93] = new String[]{decodedStrings[451]};
        table[100] = decodedStrings[283];
        table[101] = decodedStrings[78];
        table[102] = decodedStrings[135];
        table[103] = decodedStrings[128];
        table[104] = decodedStrings[438];
        table[105] = decodedStrings[527];
        table[106] = decodedStrings[148];
        table[107] = decodedStrings[566];
        table[108] = decodedStrings[156];
        table[109] = decodedStrings[350];
        table[110] = decodedStrings[314];
        table[111] = decodedStrings[333];
        table[112] = decodedStrings[378];
        table[113] = decodedStrings[386];
        table[132] = decodedStrings[157];
        table[133] = decodedStrings[139];
        table[136] = decodedStrings[626];
        table[137] = decodedStrings[125];
        table[138] = decodedStrings[89];
        table[139] = decodedStrings[160];
        table[140] = decodedStrings[208];
        table[141] = new String[]{decodedStrings[421]};
        table[144] = decodedStrings[611];
        table[145] = decodedStrings[592];
        table[148] = decodedStrings[285];
        table[149] = decodedStrings[623];
        table[150] = decodedStrings[154];
        table[151] = decodedStrings[416];
        table[156] = decodedStrings[264];
        table[157] = decodedStrings[180];
        table[158] = decodedStrings[482];
        table[159] = decodedStrings[185];
        table[160] = decodedStrings[484];
        table[161] = decodedStrings[278];
        table[162] = decodedStrings[165];
        table[163] = decodedStrings[444];
        table[168] = decodedStrings[604];
        table[169] = decodedStrings[277];
        table[174] = decodedStrings[532];
        table[175] = decodedStrings[531];
        table[176] = decodedStrings[574];
        table[177] = decodedStrings[329];
        table[188] = decodedStrings[486];
        table[189] = decodedStrings[569];
        table[200] = decodedStrings[582];
        table[201] = decodedStrings[297];
        table[208] = decodedStrings[342];
        table[209] = decodedStrings[136];
        table[212] = decodedStrings[223];
        table[213] = decodedStrings[243];
        table[214] = decodedStrings[86];
        table[215] = decodedStrings[409];
        table[220] = decodedStrings[439];
        table[221] = decodedStrings[524];
        table[222] = decodedStrings[501];
        table[223] = decodedStrings[587];
        table[226] = decodedStrings[0];
        table[227] = decodedStrings[20];
        table[232] = decodedStrings[100];
        table[233] = decodedStrings[16];
        table[236] = decodedStrings[162];
        table[237] = decodedStrings[499];
        table[240] = decodedStrings[379];
        table[241] = decodedStrings[65];
        table[246] = decodedStrings[126];
        table[247] = decodedStrings[43];
        table[252] = decodedStrings[619];
        table[253] = decodedStrings[109];
        table[260] = decodedStrings[512];
        table[261] = decodedStrings[368];
        table[264] = decodedStrings[375];
        table[265] = decodedStrings[32];
        table[266] = decodedStrings[401];
        table[267] = decodedStrings[535];
        table[270] = decodedStrings[304];
        table[271] = decodedStrings[191];
        table[272] = decodedStrings[21];
        table[273] = decodedStrings[607];
        table[274] = decodedStrings[513];
        table[275] = decodedStrings[588];
        table[276] = decodedStrings[259];
        table[277] = decodedStrings[35];
        table[284] = decodedStrings[456];
        table[285] = decodedStrings[146];
        table[292] = decodedStrings[103];
        table[293] = decodedStrings[143];
        table[294] = decodedStrings[575];
        table[295] = decodedStrings[309];
        table[300] = decodedStrings[261];
        table[301] = decodedStrings[422];
        table[306] = decodedStrings[219];
        table[307] = decodedStrings[380];
        table[308] = decodedStrings[233];
        table[309] = decodedStrings[116];
        table[310] = decodedStrings[104];
        table[311] = decodedStrings[406];
        table[312] = decodedStrings[301];
        table[313] = decodedStrings[423];
        table[314] = decodedStrings[298];
        table[315] = decodedStrings[41];
        table[318] = decodedStrings[296];
        table[319] = decodedStrings[403];
        table[320] = decodedStrings[343];
        table[321] = decodedStrings[504];
        table[322] = decodedStrings[612];
        table[323] = decodedStrings[526];
        table[330] = decodedStrings[562];
        table[331] = decodedStrings[92];
        table[332] = decodedStrings[186];
        table[333] = decodedStrings[349];
        table[334] = decodedStrings[600];
        table[335] = decodedStrings[345];
        table[336] = decodedStrings[171];
        table[337] = decodedStrings[192];
        table[340] = decodedStrings[44];
        table[341] = decodedStrings[361];
        table[346] = decodedStrings[500];
        table[347] = decodedStrings[521];
        table[348] = decodedStrings[275];
        table[349] = decodedStrings[83];
        table[352] = decodedStrings[271];
        table[353] = decodedStrings[537];
        table[356] = decodedStrings[59];
        table[357] = decodedStrings[578];
        table[358] = decodedStrings[54];
        table[359] = decodedStrings[631];
        table[360] = decodedStrings[108];
        table[361] = decodedStrings[440];
        table[362] = decodedStrings[510];
        table[363] = decodedStrings[388];
        table[364] = decodedStrings[305];
        table[365] = decodedStrings[387];
        table[376] = decodedStrings[188];
        table[377] = decodedStrings[310];
        table[380] = decodedStrings[166];
        table[381] = decodedStrings[173];
        table[382] = decodedStrings[354];
        table[383] = decodedStrings[334];
        table[386] = decodedStrings[240];
        table[387] = decodedStrings[448];
        table[388] = decodedStrings[204];
        table[389] = decodedStrings[630];
        table[390] = decodedStrings[190];
        table[391] = decodedStrings[346];
        table[392] = decodedStrings[413];
        table[393] = decodedStrings[613];
        table[394] = decodedStrings[212];
        table[395] = decodedStrings[363];
        table[398] = decodedStrings[355];
        table[399] = decodedStrings[570];
        table[400] = decodedStrings[129];
        table[401] = decodedStrings[234];
        table[402] = decodedStrings[624];
        table[403] = decodedStrings[460];
        table[406] = decodedStrings[113];
        table[407] = decodedStrings[244];
        table[416] = decodedStrings[38];
        table[417] = decodedStrings[335];
        table[420] = decodedStrings[245];
        table[421] = decodedStrings[246];
        table[424] = decodedStrings[625];
        table[425] = decodedStrings[502];
        table[426] = decodedStrings[632];
        table[427] = decodedStrings[207];
        table[430] = decodedStrings[430];
        table[431] = decodedStrings[506];
        table[434] = decodedStrings[325];
        table[435] = decodedStrings[598];
        table[436] = decodedStrings[45];
        table[437] = decodedStrings[608];
        table[440] = decodedStrings[18];
        table[441] = decodedStrings[93];
        table[444] = decodedStrings[1];
        table[445] = decodedStrings[404];
        table[448] = decodedStrings[402];
        table[449] = decodedStrings[483];
        table[454] = decodedStrings[276];
        table[455] = decodedStrings[239];
        table[456] = decodedStrings[255];
        table[457] = decodedStrings[53];
        table[462] = decodedStrings[391];
        table[463] = decodedStrings[9];
        table[466] = decodedStrings[541];
        table[467] = decodedStrings[60];
        table[470] = decodedStrings[445];
        table[471] = decodedStrings[292];
        table[476] = decodedStrings[201];
        table[477] = decodedStrings[46];
        table[478] = decodedStrings[151];
        table[479] = decodedStrings[256];
        table[480] = decodedStrings[603];
        table[481] = decodedStrings[132];
        table[494] = decodedStrings[338];
        table[495] = decodedStrings[66];
        table[500] = decodedStrings[48];
        table[501] = decodedStrings[161];
        table[520] = decodedStrings[266];
        table[521] = decodedStrings[454];
        table[522] = decodedStrings[316];
        table[523] = decodedStrings[39];
        table[530] = decodedStrings[474];
        table[531] = decodedStrings[107];
        table[534] = decodedStrings[199];
        table[535] = decodedStrings[193];
        table[536] = decodedStrings[4];
        table[537] = decodedStrings[85];
        table[540] = decodedStrings[441];
        table[541] = decodedStrings[373];
        table[544] = decodedStrings[117];
        table[545] = decodedStrings[577];
        table[550] = decodedStrings[155];
        table[551] = decodedStrings[568];
        table[562] = decodedStrings[455];
        table[563] = decodedStrings[389];
        table[566] = decodedStrings[105];
        table[567] = decodedStrings[215];
        table[568] = decodedStrings[326];
        table[569] = decodedStrings[339];
        table[572] = decodedStrings[546];
        table[573] = decodedStrings[70];
        table[574] = decodedStrings[467];
        table[575] = decodedStrings[90];
        table[576] = decodedStrings[169];
        table[577] = decodedStrings[195];
        table[580] = decodedStrings[313];
        table[581] = decodedStrings[620];
        table[584] = decodedStrings[258];
        table[585] = decodedStrings[217];
        table[606] = decodedStrings[452];
        table[607] = decodedStrings[158];
        table[608] = decodedStrings[560];
        table[609] = decodedStrings[472];
        table[612] = decodedStrings[551];
        table[613] = decodedStrings[542];
        table[614] = decodedStrings[322];
        table[615] = decodedStrings[374];
        table[616] = decodedStrings[340];
        table[617] = decodedStrings[84];
        table[620] = decodedStrings[414];
        table[621] = decodedStrings[533];
        table[626] = decodedStrings[442];
        table[627] = decodedStrings[295];
        table[634] = decodedStrings[475];
        table[635] = decodedStrings[461];
        table[644] = decodedStrings[367];
        table[645] = decodedStrings[282];
        table[646] = decodedStrings[550];
        table[647] = new String[]{decodedStrings[425]};
        table[648] = decodedStrings[359];
        table[649] = decodedStrings[352];
        table[652] = decodedStrings[341];
        table[653] = decodedStrings[122];
        table[662] = decodedStrings[549];
        table[663] = decodedStrings[330];
        table[664] = decodedStrings[3];
        table[665] = decodedStrings[450];
        table[674] = decodedStrings[248];
        table[675] = decodedStrings[249];
        table[680] = decodedStrings[302];
        // A value given as a literal instead of a decoded entry.
        table[681] = "";
        table[684] = decodedStrings[629];
        table[685] = decodedStrings[557];
        table[688] = decodedStrings[102];
        table[689] = decodedStrings[523];
        table[694] = decodedStrings[458];
        table[695] = decodedStrings[174];
        table[698] = decodedStrings[464];
        table[699] = decodedStrings[435];
        table[700] = decodedStrings[22];
        table[701] = decodedStrings[196];
        table[704] = decodedStrings[130];
        table[705] = decodedStrings[436];
        table[712] = decodedStrings[49];
        table[713] = decodedStrings[337];
        table[718] = decodedStrings[476];
        table[719] = decodedStrings[465];
        table[722] = decodedStrings[187];
        table[723] = decodedStrings[140];
        table[724] = decodedStrings[545];
        table[725] = decodedStrings[462];
        table[728] = decodedStrings[405];
        table[729] = decodedStrings[274];
        table[732] = decodedStrings[514];
        table[733] = decodedStrings[167];
        table[734] = decodedStrings[398];
        table[735] = decodedStrings[79];
        table[736] = decodedStrings[466];
        table[737] = decodedStrings[291];
        table[744] = decodedStrings[563];
        table[745] = decodedStrings[56];
        table[746] = decodedStrings[37];
        table[747] = decodedStrings[543];
        table[748] = decodedStrings[189];
        table[749] = decodedStrings[558];
        table[750] = decodedStrings[564];
        table[751] = decodedStrings[601];
        table[754] = decodedStrings[572];
        table[755] = decodedStrings[265];
        table[758] = decodedStrings[508];
        table[759] = decodedStrings[50];
        table[764] = decodedStrings[516];
        table[765] = decodedStrings[431];
        table[766] = decodedStrings[595];
        table[767] = decodedStrings[362];
        table[774] = decodedStrings[47];
        table[775] = decodedStrings[555];
        table[776] = decodedStrings[288];
        table[777] = decodedStrings[331];
        table[778] = decodedStrings[321];
        table[779] = decodedStrings[209];
        table[780] = decodedStrings[220];
        table[781] = decodedStrings[170];
        table[782] = decodedStrings[111];
        table[783] = decodedStrings[553];
        table[786] = decodedStrings[163];
        table[787] = decodedStrings[24];
        table[788] = decodedStrings[369];
        table[789] = decodedStrings[7];
        table[792] = decodedStrings[133];
        table[793] = decodedStrings[87];
        table[794] = decodedStrings[410];
        table[795] = decodedStrings[252];
        table[796] = decodedStrings[210];
        table[797] = decodedStrings[290];
        table[800] = decodedStrings[417];
        table[801] = decodedStrings[71];
        table[802] = decodedStrings[123];
        table[803] = decodedStrings[144];
        table[806] = decodedStrings[548];
        table[807] = decodedStrings[213];
        table[810] = decodedStrings[495];
        table[811] = decodedStrings[152];
        table[822] = decodedStrings[348];
        table[823] = decodedStrings[216];
        table[826] = decodedStrings[153];
        table[827] = decodedStrings[394];
        table[828] = decodedStrings[31];
        table[829] = decodedStrings[224];
        table[838] = decodedStrings[529];
        table[839] = decodedStrings[270];
        table[842] = decodedStrings[172];
        table[843] = decodedStrings[605];
        table[844] = decodedStrings[221];
        table[845] = decodedStrings[228];
        table[846] = decodedStrings[181];
        table[847] = decodedStrings[82];
        table[862] = decodedStrings[19];
        table[863] = decodedStrings[230];
        table[864] = decodedStrings[319];
        table[865] = decodedStrings[96];
        table[868] = decodedStrings[61];
        table[869] = decodedStrings[149];
        table[872] = decodedStrings[443];
        table[873] = decodedStrings[67];
        table[878] = decodedStrings[498];
        table[879] = decodedStrings[260];
        table[880] = decodedStrings[311];
        table[881] = decodedStrings[618];
        table[886] = decodedStrings[137];
        table[887] = decodedStrings[399];
        table[890] = decodedStrings[344];
        table[891] = decodedStrings[434];
        table[896] = decodedStrings[242];
        table[897] = decodedStrings[469];
        table[902] = decodedStrings[490];
        table[903] = decodedStrings[206];
        table[908] = decodedStrings[390];
        table[909] = decodedStrings[232];
        table[912] = decodedStrings[614];
        table[913] = new String[]{decodedStrings[505]};
        table[914] = decodedStrings[599];
        table[915] = decodedStrings[627];
        table[916] = decodedStrings[463];
        table[917] = decodedStrings[184];
        table[924] = decodedStrings[28];
        table[925] = decodedStrings[168];
        table[926] = decodedStrings[567];
        table[927] = decodedStrings[366];
        table[940] = decodedStrings[522];
        table[941] = decodedStrings[381];
        table[942] = decodedStrings[63];
        table[943] = decodedStrings[10];
        table[944] = decodedStrings[101];
        table[945] = decodedStrings[98];
        table[946] = decodedStrings[262];
        table[947] = decodedStrings[470];
        table[956] = decodedStrings[477];
        table[957] = decodedStrings[544];
        table[958] = decodedStrings[579];
        table[959] = decodedStrings[584];
        table[960] = decodedStrings[315];
        table[961] = decodedStrings[407];
        table[966] = decodedStrings[121];
        table[967] = decodedStrings[459];
        table[974] = decodedStrings[269];
        table[975] = decodedStrings[29];
        table[976] = decodedStrings[376];
        table[977] = decodedStrings[328];
        table[978] = decodedStrings[427];
        table[979] = decodedStrings[293];
        table[994] = decodedStrings[177];
        table[995] = decodedStrings[55];
        table[1006] = decodedStrings[589];
        table[1007] = decodedStrings[263];
        table[1010] = decodedStrings[25];
        table[1011] = decodedStrings[114];
        table[1014] = decodedStrings[286];
        table[1015] = decodedStrings[617];
        table[1038] = decodedStrings[279];
        table[1039] = new String[]{decodedStrings[580]};
        table[1042] = decodedStrings[621];
        table[1043] = decodedStrings[40];
        table[1046] = decodedStrings[235];
        table[1047] = decodedStrings[64];
        table[1048] = decodedStrings[395];
        table[1049] = decodedStrings[12];
        table[1050] = decodedStrings[424];
        table[1051] = decodedStrings[493];
        table[1052] = decodedStrings[120];
        table[1053] = decodedStrings[392];
        table[1058] = decodedStrings[77];
        table[1059] = decodedStrings[138];
        table[1064] = decodedStrings[91];
        table[1065] = decodedStrings[473];
        table[1066] = decodedStrings[99];
        table[1067] = decodedStrings[13];
        table[1074] = decodedStrings[179];
        table[1075] = decodedStrings[581];
        table[1076] = decodedStrings[2];
        table[1077] = decodedStrings[164];
        table[1078] = decodedStrings[559];
        table[1079] = decodedStrings[142];
        table[1080] = decodedStrings[415];
        table[1081] = decodedStrings[594];
        table[1086] = decodedStrings[511];
        table[1087] = decodedStrings[14];
        table[1090] = decodedStrings[257];
        table[1091] = decodedStrings[202];
        table[1092] = decodedStrings[503];
        table[1093] = decodedStrings[42];
        table[1102] = decodedStrings[556];
        table[1103] = decodedStrings[320];
        table[1104] = decodedStrings[377];
        table[1105] = decodedStrings[481];
        table[1116] = decodedStrings[294];
        table[1117] = decodedStrings[141];
        table[1122] = decodedStrings[540];
        table[1123] = decodedStrings[150];
        table[1126] = decodedStrings[488];
        table[1127] = decodedStrings[198];
        table[1130] = decodedStrings[51];
        table[1131] = decodedStrings[218];
        table[1144] = decodedStrings[306];
        table[1145] = decodedStrings[616];
        table[1150] = decodedStrings[175];
        table[1151] = decodedStrings[97];
        table[1152] = decodedStrings[525];
        table[1153] = decodedStrings[365];
        table[1158] = decodedStrings[353];
        table[1159] = decodedStrings[145];
        table[1162] = decodedStrings[384];
        table[1163] = decodedStrings[385];
        table[1164] = decodedStrings[131];
        table[1165] = decodedStrings[95];
        table[1178] = decodedStrings[528];
        table[1179] = decodedStrings[347];
        table[1182] = decodedStrings[538];
        table[1183] = decodedStrings[238];
        table[1186] = decodedStrings[229];
        table[1187] = decodedStrings[72];
        table[1192] = decodedStrings[370];
        table[1193] = decodedStrings[418];
        table[1200] = decodedStrings[357];
        table[1201] = decodedStrings[447];
        table[1202] = decodedStrings[231];
        table[1203] = decodedStrings[307];
        table[1206] = decodedStrings[468];
        table[1207] = decodedStrings[487];
        table[1208] = decodedStrings[74];
        table[1209] = decodedStrings[336];
        table[1210] = decodedStrings[203];
        table[1211] = new String[]{decodedStrings[576]};
        table[1212] = decodedStrings[358];
        table[1213] = decodedStrings[496];
        table[1218] = decodedStrings[590];
        table[1219] = decodedStrings[205];
        table[1220] = decodedStrings[492];
        table[1221] = decodedStrings[432];
        table[1224] = decodedStrings[519];
        table[1225] = decodedStrings[112];
        table[1228] = decodedStrings[15];
        table[1229] = decodedStrings[119];
        table[1230] = decodedStrings[497];
        table[1231] = decodedStrings[478];
        table[1234] = decodedStrings[446];
        table[1235] = decodedStrings[200];
        table[1244] = decodedStrings[5];
        table[1245] = decodedStrings[518];
        table[1248] = decodedStrings[324];
        table[1249] = decodedStrings[8];
        table[1258] = decodedStrings[571];
        table[1259] = decodedStrings[299];
        table[1260] = decodedStrings[17];
        table[1261] = decodedStrings[606];
        table[1262] = decodedStrings[253];
        table[1263] = decodedStrings[124];
        table[1282] = decodedStrings[517];
        table[1283] = decodedStrings[250];
        table[1286] = decodedStrings[622];
        table[1287] = decodedStrings[393];
        table[1288] = decodedStrings[433];
        table[1289] = decodedStrings[182];
        table[1290] = decodedStrings[280];
        table[1291] = decodedStrings[449];
        table[1294] = decodedStrings[429];
        table[1295] = new String[]{decodedStrings[236]};
        table[1298] = decodedStrings[408];
        table[1299] = decodedStrings[211];
        table[1308] = decodedStrings[396];
        table[1309] = decodedStrings[34];
        table[1310] = decodedStrings[289];
        table[1311] = decodedStrings[397];
        table[1312] = decodedStrings[273];
        table[1313] = decodedStrings[222];
        table[1314] = decodedStrings[75];
        table[1315] = decodedStrings[561];
        table[1320] = decodedStrings[586];
        table[1321] = decodedStrings[420];
        table[1324] = decodedStrings[437];
        table[1325] = decodedStrings[194];
        table[1326] = decodedStrings[52];
        table[1327] = decodedStrings[287];
        table[1334] = decodedStrings[62];
        table[1335] = decodedStrings[254];
        table[1338] = decodedStrings[360];
        table[1339] = decodedStrings[11];
        table[1340] = decodedStrings[58];
        table[1341] = decodedStrings[552];
        table[1344] = decodedStrings[507];
        table[1345] = decodedStrings[26];
        table[1346] = decodedStrings[241];
        table[1347] = decodedStrings[251];
        table[1350] = decodedStrings[106];
        table[1351] = decodedStrings[372];
        table[1352] = decodedStrings[520];
        table[1353] = new String[]{decodedStrings[118]};
        table[1358] = decodedStrings[81];
        table[1359] = decodedStrings[515];
        table[1372] = decodedStrings[312];
        table[1373] = decodedStrings[509];
        table[1374] = decodedStrings[547];
        table[1375] = decodedStrings[183];
        table[1376] = decodedStrings[428];
        table[1377] = decodedStrings[272];
        table[1392] = decodedStrings[159];
        table[1393] = decodedStrings[609];
        table[1394] = decodedStrings[628];
        table[1395] = decodedStrings[534];
        table[1398] = decodedStrings[471];
        table[1399] = decodedStrings[225];
        table[1400] = decodedStrings[268];
        table[1401] = decodedStrings[303];
        table[1412] = decodedStrings[281];
        table[1413] = decodedStrings[489];
        table[1414] = decodedStrings[479];
        table[1415] = decodedStrings[356];
        table[1422] = decodedStrings[583];
        table[1423] = decodedStrings[364];
        table[1428] = decodedStrings[591];
        table[1429] = decodedStrings[27];
        table[1430] = decodedStrings[480];
        table[1431] = decodedStrings[308];
        table[1432] = decodedStrings[237];
        table[1433] = decodedStrings[615];
        table[1440] = decodedStrings[36];
        table[1441] = decodedStrings[602];
    }




  /**
   * Builds a fresh nine-element array on each call, so callers may change it without affecting
   * later calls.
   */
  public static final String[] get_msgid_plural_table() {
    return new String[] {
      decodedStrings[267],
      decodedStrings[383],
      decodedStrings[536],
      decodedStrings[33],
      decodedStrings[88],
      decodedStrings[73],
      decodedStrings[453],
      decodedStrings[554],
      decodedStrings[400],
    };
  }

  /**
   * Returns the value paired with key, or null when the probe reaches an empty pair; a null key
   * throws NullPointerException at hashCode.
   */
  public Object lookup(String key) {
    // Clearing the sign bit keeps the hash non-negative, so the remainders below stay in range
    // even when hashCode() is negative.
    int hash_val = key.hashCode() & 0x7fffffff;
    // Primary pair position times two gives the key slot; e.g. hash_val 1500 gives 1500 % 721 =
    // 58, so idx = 116 and the value is in table[117].
    int idx = (hash_val % 721 /* size */) << 1;
    {
      Object found = table[idx];
      // An empty primary slot means no key with this hash was placed, since insertion would have
      // taken the first free slot on this path.
      if (found == null)
        return null;
      if (key.equals(found)) // fast case
        return table[idx + 1];
    }
    // Double hashing
    int hash2 = (hash_val % 719) + 1;
    for (;;) {
      // Advances by the step in slots (pairs times two); continuing the example, idx goes from 116
      // to 116 + 126 = 242.
      idx += hash2 << 1;
      // One subtraction is enough: idx was at most 1440 and the step at most 1438 slots, so the
      // sum minus 1442 is below 1442.
      if (idx >= 721 /* size */ << 1)
        idx -= 721 /* size */ << 1;
      Object found = table[idx];
      // Unlike a match, an empty slot ends the probe, so pairs must never be removed from the
      // middle of a probe chain.
      if (found == null)
        return null;
      if (key.equals(found)) // fast case
        return table[idx + 1];
    }
  }

  /**
   * Returning null for an unknown key lets ResourceBundle.getObject consult the parent bundle or
   * throw MissingResourceException.
   */
  @Override
  public Object handleGetObject(String key) throws MissingResourceException {
    Object result = lookup(key);
    // Plural entries are stored as String[]; this plain lookup hands back only their first form.
    if (result instanceof String[]) result = ((String[])result)[0];
    return result;
  }

  @Override
  public Enumeration getKeys() {
    // Enumerates keys by pair index; idx always names a pair, and idx << 1 is that pair's key
    // slot.
    return new Enumeration() {

      private int idx;

      {
        // Read once per enumeration, so a later change to the static field does not affect an
        // enumeration already created.
        String current = XmlUtilExa();
        idx = 0;
        // Moves idx to the first occupied pair so that hasMoreElements is false for a table with
        // no keys at all.
        while (idx < 721 /* size */ && table[idx << 1] == null) {
          idx++;
          // With a null field the skip stops after a single step, leaving idx on the next pair
          // whether or not it is occupied.
          if (current == null)
            break;
        }
      }

      @Override
      public boolean hasMoreElements() {
        // True while idx names a pair; nextElement leaves idx on an occupied pair or at 721.
        return (idx < 721 /* size */);
      }

      @Override
      public Object nextElement() {
        // Must only be called after hasMoreElements returned true; with idx at 721 the slot index
        // 1442 is past the end of the array.
        Object key = table[idx << 1];
        // Advances to the next occupied pair or to 721, so each key comes out exactly once, in
        // table order rather than insertion order.
        do idx++; while (idx < 721 /* size */ && table[idx << 1] == null);
        return key;
      }
    };
  }

  /**
   * Maps every count n to plural form 0, so any caller that picks a form by this index always
   * takes the first one.
   */
  public static long pluralEval(long n) {
    return 0;
  }

  /**
   * Exposes the protected parent field that ResourceBundle uses for fallback lookups.
   */
  public ResourceBundle getParent() { return parent; }
  /**
   * Assigns the static field read by getKeys; it affects only enumerations created after the call.
   */
  public static void XmlUtilExa(String _parent) { XmlUtilExa = _parent; }
  public static String XmlUtilExa() { return XmlUtilExa; }

  /**
   * Returns a new array from toCharArray, so the in-place changes made by unscramble never touch
   * the source string.
   */
  private static char[] toScrambledChars(String s) {
    char[] str = s.toCharArray();
    // Single-character strings carry an extra 0x7F mask on their only char.
    if (str.length < 2) str[0] ^= 0x7F;
    return str;
  }

  /**
   * XORs each char with key combined with one of seven constants chosen by position modulo 7; e.g.
   * with key 63 (0x3F) position 0 uses 0x3F ^ 0x13 = 0x2C, and position 1 uses 0x3F ^ 0x3F = 0,
   * leaving that char unchanged.
   */
  private static String unscramble(int key, char[] str2) {
    int key2 = key;
    for (int i = 0, size = str2.length; i < size; i++) {
      // The pattern repeats every seven chars, so position 8 uses the same constant 0x3F as
      // position 1.
      str2[i] ^= key2 ^ (i % 7 == 0 ? 0x13 : i % 7 == 1 ? 0x3F : i % 7 == 2 ? 0x4A : i % 7 == 3 ? 0xB : i % 7 == 4 ? 0x60 : i % 7 == 5 ? 0x67 : 0x7F);
    }
    // intern returns the canonical instance, so equal strings produced here share one object in
    // both the decoded array and the table.
    return new String(str2).intern();
  }
}
