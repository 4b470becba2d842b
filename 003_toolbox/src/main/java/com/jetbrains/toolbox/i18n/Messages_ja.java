/*
 * Builds a static message table for a ResourceBundle and answers key lookups from it. A static
 * initializer first decodes two length-prefixed character segments into a pool of 634 strings. It
 * then copies chosen pool entries into a 1442-slot array, where each even slot holds a key and the
 * next odd slot holds its value. lookup finds a key by probing that array with double hashing,
 * handleGetObject unwraps single-element String[] values, and getKeys walks the occupied even
 * slots. The pool must be complete before the table is built, and both arrays are static, so every
 * instance shares them.
 */
package com.jetbrains.toolbox.i18n;
import java.util.ResourceBundle;
import java.util.Enumeration;
import java.util.MissingResourceException;

// Japanese message bundle: the plural table accessor, key lookup and enumeration,
// and the helpers that decode the pooled strings.
public class Messages_ja extends ResourceBundle {
    /**
     * Flat key/value array of 1442 slots filled once by the static initializer: key at an even
     * index, value at that index plus one, null where no key lives. lookup, handleGetObject and
     * getKeys all read it directly and never write to it.
     */
    private static final Object[] table;

    /**
     * Decoded strings, indexed 0 to 633. The table and get_msgid_plural_table refer to entries by
     * position, so reordering the pool would change which text each key maps to.
     */
    private static final String[] stringPool;

    static {
        // Decodes the string pool chunk by chunk, then fills the key/value table from it
        String[] decoded = new String[634];
        // Next free slot in decoded; both branches of the switch below store a chunk here and then
        // advance it.
        int count = 0;
        // First encoded segment. Its chunks are decoded with salt 6 while stage is -1.
        String encoded = "";
        int encodedLength = ""
                .length();
        // Length of the first chunk, given as a char used as a number (',' is 44). Each later
        // length is read from the segment itself, at the char just after the previous chunk.
        char chunkLength = ',';
        // Starts at -1 because each pass pre-increments pos to step over the length char. Here
        // there is none for the first chunk, so pos lands on 0.
        int pos = -1;
        // One pass of outer decodes one chunk of the first segment. The inner loop handles every
        // chunk of the second segment and, after the last one, builds the table.
        outer: while (true) {
            // Salt for the first segment; decodeString XORs it into its seven-value position key.
            int key = 6;
            pos++;
            // Takes exactly chunkLength chars after the length char. A length reaching past the
            // segment end would make substring throw StringIndexOutOfBoundsException.
            String chunk = encoded.substring(pos, pos + chunkLength);
            // -1 routes the chunk to the default branch (first segment); 0 routes it to case 0
            // (second segment).
            int stage = -1;
            while (true) {
                // toCharBuffer gives a fresh char array, which decodeString overwrites in place
                // and interns.
                String plain = decodeString(key, toCharBuffer(chunk));
                switch (stage) {
                    // Second segment: store the chunk and, while chars remain, read the next
                    // length. Breaking out of the switch drops to the code that fetches the next
                    // chunk with salt 24.
                    case 0:
                        {
                            decoded[count++] = plain;
                            // pos skips the chunk just read and now points at the next length
                            // char. If it reached the segment end, the pool is complete.
                            if ((pos += chunkLength) < encodedLength) {
                                chunkLength = encoded.charAt(pos);
                                break;
                            }
                            // The pool is published before any table entry is copied, because the
                            // assignments below read through Messages_ja.stringPool.
                            stringPool = decoded;
                            // 1442 slots give 721 key/value pairs, matching lookup's home-slot
                            // modulus (721) and wrap length (1442).
                            Object[] contents = new Object[1442];
                            // The empty-string key sits at slot 0 because "".hashCode() is 0, and
                            // 0 % 721 is 0, so lookup("") finds it with no probing.
                            contents[0] = "";
                            String[] pool = Messages_ja.stringPool;
                            // Every key here is placed at the slot lookup would reach by probing
                            // from its hash, so the indexes must not be changed independently of
                            // the keys.
                            contents[1] = pool[241];
                            contents[4] = pool[547];
                            contents[5] = pool[389];
                            contents[16] = pool[155];
                            contents[17] = pool[340];
                            contents[18] = pool[465];
                            contents[19] = pool[492];
                            contents[20] = pool[625];
                            contents[21] = pool[513];
                            contents[22] = pool[350];
                            contents[23] = pool[376];
                            contents[24] = pool[118];
                            contents[25] = pool[623];
                            contents[30] = pool[423];
                            contents[31] = pool[212];
                            contents[42] = pool[553];
                            contents[43] = pool[146];
                            contents[44] = pool[202];
                            contents[45] = pool[471];
                            contents[46] = pool[333];
                            // Some values are one-element String[] arrays rather than plain
                            // strings; handleGetObject returns element 0 of such arrays, while
                            // lookup returns the array itself.
                            contents[47] = new String[]{pool[107]};
                            contents[48] = pool[488];
                            contents[49] = pool[629];
                            contents[50] = pool[175];
                            contents[51] = pool[200];
                            contents[54] = pool[615];
                            contents[55] = pool[579];
                            contents[56] = pool[592];
                            contents[57] = pool[112];
                            contents[60] = pool[75];
                            contents[61] = pool[359];
                            contents[64] = pool[409];
                            contents[65] = pool[128];
                            contents[66] = pool[550];
                            contents[67] = pool[58];
                            contents[74] = pool[4];
                            contents[75] = pool[287];
                            contents[78] = pool[15];
                            contents[79] = pool[450];
                            contents[82] = pool[209];
                            contents[83] = pool[154];
                            contents[84] = pool[379];
                            contents[85] = pool[458];
                            contents[88] = pool[571];
                            contents[89] = pool[205];
                            contents[90] = pool[133];
                            contents[91] = pool[203];
                            contents[92] = pool[257];
                            contents[93] = new String[]{pool[595]};
                            contents[100] = pool[216];
                            contents[101] = pool[137];
                            // Pairs always start at an even index, so a key never lands in a value
                            // slot and lookup's index + 1 always reads the matching value.
                            contents[102] = pool[288];
                            contents[103] = pool[323];
                            contents[104] = pool[573];
                            contents[105] = pool[20];
                            contents[106] = pool[41];
                            contents[107] = pool[587];
                            contents[108] = pool[174];
                            contents[109] = pool[192];
                            contents[110] = pool[501];
                            contents[111] = pool[565];
                            contents[112] = pool[443];
                            contents[113] = pool[601];
                            contents[132] = pool[168];
                            contents[133] = pool[81];
                            contents[136] = pool[633];
                            contents[137] = pool[335];
                            contents[138] = pool[173];
                            contents[139] = pool[511];
                            contents[140] = pool[157];
                            contents[141] = new String[]{pool[13]};
                            contents[144] = pool[580];
                            contents[145] = pool[572];
                            contents[148] = pool[300];
                            contents[149] = pool[77];
                            contents[150] = pool[537];
                            contents[151] = pool[311];
                            contents[156] = pool[344];
                            contents[157] = pool[297];
                            contents[158] = pool[380];
                            contents[159] = pool[407];
                            contents[160] = pool[628];
                            contents[161] = pool[562];
                            contents[162] = pool[306];
                            contents[163] = pool[385];
                            contents[168] = pool[176];
                            contents[169] = pool[534];
                            contents[174] = pool[178];
                            contents[175] = pool[478];
                            contents[176] = pool[35];
                            contents[177] = pool[575];
                            contents[188] = pool[535];
                            contents[189] = pool[485];
                            contents[200] = pool[582];
                            contents[201] = pool[28];
                            contents[208] = pool[283];
                            contents[209] = pool[270];
                            contents[212] = pool[481];
                            contents[213] = pool[259];
                            contents[214] = pool[336];
                            contents[215] = pool[92];
                            contents[220] = pool[239];
                            contents[221] = pool[99];
                            contents[222] = pool[61];
                            contents[223] = pool[136];
                            contents[226] = pool[106];
                            contents[227] = pool[18];
                            contents[232] = pool[153];
                            contents[233] = pool[631];
                            contents[236] = pool[594];
                            contents[237] = pool[510];
                            contents[240] = pool[377];
                            contents[241] = pool[619];
                            contents[246] = pool[584];
                            contents[247] = pool[124];
                            contents[252] = pool[114];
                            contents[253] = pool[44];
                            contents[260] = pool[97];
                            contents[261] = pool[621];
                            contents[264] = pool[604];
                            contents[265] = pool[366];
                            contents[266] = pool[427];
                            contents[267] = pool[440];
                            contents[270] = pool[0];
                            contents[271] = pool[394];
                            contents[272] = pool[291];
                            contents[273] = pool[593];
                            contents[274] = pool[199];
                            contents[275] = pool[162];
                            contents[276] = pool[166];
                            contents[277] = pool[251];
                            contents[284] = pool[468];
                            contents[285] = pool[294];
                            contents[292] = pool[487];
                            contents[293] = pool[329];
                            contents[294] = pool[29];
                            contents[295] = pool[19];
                            contents[300] = pool[546];
                            contents[301] = pool[599];
                            contents[306] = pool[420];
                            contents[307] = pool[111];
                            contents[308] = pool[529];
                            contents[309] = pool[585];
                            contents[310] = pool[207];
                            contents[311] = pool[148];
                            contents[312] = pool[206];
                            contents[313] = pool[102];
                            contents[314] = pool[544];
                            contents[315] = pool[438];
                            contents[318] = pool[32];
                            contents[319] = pool[620];
                            contents[320] = pool[45];
                            contents[321] = pool[532];
                            contents[322] = pool[268];
                            contents[323] = pool[435];
                            contents[330] = pool[480];
                            contents[331] = pool[352];
                            contents[332] = pool[507];
                            contents[333] = pool[500];
                            contents[334] = pool[541];
                            contents[335] = pool[98];
                            contents[336] = pool[560];
                            contents[337] = pool[498];
                            contents[340] = pool[328];
                            contents[341] = pool[249];
                            contents[346] = pool[357];
                            contents[347] = pool[347];
                            contents[348] = pool[402];
                            contents[349] = pool[33];
                            contents[352] = pool[496];
                            contents[353] = pool[382];
                            contents[356] = pool[406];
                            contents[357] = pool[316];
                            contents[358] = pool[49];
                            contents[359] = pool[276];
                            contents[360] = pool[324];
                            contents[361] = pool[509];
                            contents[362] = pool[108];
                            contents[363] = pool[459];
                            contents[364] = pool[360];
                            contents[365] = pool[282];
                            contents[376] = pool[369];
                            contents[377] = pool[361];
                            contents[380] = pool[454];
                            contents[381] = pool[121];
                            contents[382] = pool[11];
                            contents[383] = pool[540];
                            contents[386] = pool[445];
                            contents[387] = pool[417];
                            contents[388] = pool[261];
                            contents[389] = pool[210];
                            contents[390] = pool[472];
                            contents[391] = pool[345];
                            contents[392] = pool[113];
                            contents[393] = pool[177];
                            contents[394] = pool[626];
                            contents[395] = pool[135];
                            contents[398] = pool[358];
                            contents[399] = pool[457];
                            contents[400] = pool[299];
                            contents[401] = pool[88];
                            contents[402] = pool[129];
                            contents[403] = pool[187];
                            contents[406] = pool[80];
                            contents[407] = pool[578];
                            contents[416] = pool[46];
                            contents[417] = pool[221];
                            contents[420] = pool[119];
                            contents[421] = pool[588];
                            contents[424] = pool[548];
                            contents[425] = pool[145];
                            contents[426] = pool[576];
                            contents[427] = pool[442];
                            contents[430] = pool[190];
                            contents[431] = pool[348];
                            contents[434] = pool[295];
                            contents[435] = pool[115];
                            contents[436] = pool[130];
                            contents[437] = pool[23];
                            contents[440] = pool[552];
                            contents[441] = pool[228];
                            contents[444] = pool[451];
                            contents[445] = pool[374];
                            contents[448] = pool[262];
                            contents[449] = pool[371];
                            contents[454] = pool[322];
                            contents[455] = pool[238];
                            contents[456] = pool[195];
                            contents[457] = pool[273];
                            contents[462] = pool[122];
                            contents[463] = pool[26];
                            contents[466] = pool[65];
                            contents[467] = pool[284];
                            contents[470] = pool[307];
                            contents[471] = pool[5];
                            contents[476] = pool[89];
                            contents[477] = pool[469];
                            contents[478] = pool[105];
                            contents[479] = pool[493];
                            contents[480] = pool[608];
                            contents[481] = pool[117];
                            contents[494] = pool[182];
                            contents[495] = pool[557];
                            contents[500] = pool[36];
                            contents[501] = pool[234];
                            contents[520] = pool[338];
                            contents[521] = pool[309];
                            contents[522] = pool[120];
                            contents[523] = pool[167];
                            contents[530] = pool[372];
                            contents[531] = pool[179];
                            contents[534] = pool[246];
                            contents[535] = pool[158];
                            contents[536] = pool[563];
                            contents[537] = pool[448];
                            contents[540] = pool[441];
                            contents[541] = pool[274];
                            contents[544] = pool[229];
                            contents[545] = pool[258];
                            contents[550] = pool[410];
                            contents[551] = pool[428];
                            contents[562] = pool[313];
                            contents[563] = pool[181];
                            contents[566] = pool[55];
                            contents[567] = pool[520];
                            contents[568] = pool[30];
                            contents[569] = pool[611];
                            contents[572] = pool[577];
                            contents[573] = pool[524];
                            contents[574] = pool[367];
                            contents[575] = pool[191];
                            contents[576] = pool[368];
                            contents[577] = pool[302];
                            contents[580] = pool[630];
                            contents[581] = pool[596];
                            contents[584] = pool[290];
                            contents[585] = pool[54];
                            contents[606] = pool[93];
                            contents[607] = pool[331];
                            contents[608] = pool[401];
                            contents[609] = pool[10];
                            contents[612] = pool[349];
                            contents[613] = pool[462];
                            contents[614] = pool[489];
                            contents[615] = pool[517];
                            contents[616] = pool[132];
                            contents[617] = pool[424];
                            contents[620] = pool[425];
                            contents[621] = pool[27];
                            contents[626] = pool[40];
                            contents[627] = pool[632];
                            contents[634] = pool[597];
                            contents[635] = pool[326];
                            contents[644] = pool[39];
                            contents[645] = pool[63];
                            contents[646] = pool[605];
                            // Gaps between filled indexes stay null; lookup stops probing at a
                            // null key slot and getKeys skips it.
                            contents[647] = new String[]{pool[123]};
                            contents[648] = pool[570];
                            contents[649] = pool[403];
                            contents[652] = pool[82];
                            contents[653] = pool[235];
                            contents[662] = pool[255];
                            contents[663] = pool[446];
                            contents[664] = pool[301];
                            contents[665] = pool[463];
                            contents[674] = pool[568];
                            contents[675] = pool[169];
                            contents[680] = pool[71];
                            contents[681] = pool[147];
                            contents[684] = pool[292];
                            contents[685] = pool[542];
                            contents[688] = pool[79];
                            contents[689] = pool[627];
                            contents[694] = pool[381];
                            contents[695] = pool[298];
                            contents[698] = pool[522];
                            contents[699] = pool[391];
                            contents[700] = pool[96];
                            contents[701] = pool[383];
                            contents[704] = pool[314];
                            contents[705] = pool[116];
                            contents[712] = pool[598];
                            contents[713] = pool[558];
                            contents[718] = pool[275];
                            contents[719] = pool[170];
                            contents[722] = pool[184];
                            contents[723] = pool[444];
                            contents[724] = pool[397];
                            contents[725] = pool[308];
                            contents[728] = pool[624];
                            contents[729] = pool[74];
                            contents[732] = pool[370];
                            contents[733] = pool[100];
                            contents[734] = pool[353];
                            contents[735] = pool[219];
                            contents[736] = pool[247];
                            contents[737] = pool[567];
                            contents[744] = pool[341];
                            contents[745] = pool[90];
                            contents[746] = pool[303];
                            contents[747] = pool[392];
                            contents[748] = pool[538];
                            contents[749] = pool[512];
                            contents[750] = pool[8];
                            contents[751] = pool[286];
                            contents[754] = pool[393];
                            contents[755] = pool[355];
                            contents[758] = pool[304];
                            contents[759] = pool[519];
                            contents[764] = pool[21];
                            contents[765] = pool[386];
                            contents[766] = pool[152];
                            contents[767] = pool[523];
                            contents[774] = pool[482];
                            contents[775] = pool[602];
                            contents[776] = pool[543];
                            contents[777] = pool[42];
                            contents[778] = pool[269];
                            contents[779] = pool[260];
                            contents[780] = pool[198];
                            contents[781] = pool[185];
                            contents[782] = pool[378];
                            contents[783] = pool[72];
                            contents[786] = pool[539];
                            contents[787] = pool[351];
                            contents[788] = pool[484];
                            contents[789] = pool[569];
                            contents[792] = pool[400];
                            contents[793] = pool[607];
                            contents[794] = pool[477];
                            contents[795] = pool[84];
                            contents[796] = pool[356];
                            contents[797] = pool[142];
                            contents[800] = pool[305];
                            contents[801] = pool[140];
                            contents[802] = pool[34];
                            contents[803] = pool[483];
                            contents[806] = pool[73];
                            contents[807] = pool[521];
                            contents[810] = pool[554];
                            contents[811] = pool[37];
                            contents[822] = pool[252];
                            contents[823] = pool[461];
                            contents[826] = pool[533];
                            contents[827] = pool[426];
                            contents[828] = pool[362];
                            contents[829] = pool[224];
                            contents[838] = pool[183];
                            contents[839] = pool[414];
                            contents[842] = pool[327];
                            contents[843] = pool[125];
                            contents[844] = pool[67];
                            contents[845] = pool[278];
                            contents[846] = pool[616];
                            contents[847] = pool[411];
                            contents[862] = pool[253];
                            contents[863] = pool[526];
                            contents[864] = pool[271];
                            contents[865] = pool[439];
                            contents[868] = pool[574];
                            contents[869] = pool[447];
                            contents[872] = pool[321];
                            contents[873] = pool[600];
                            contents[878] = pool[404];
                            contents[879] = pool[617];
                            contents[880] = pool[415];
                            contents[881] = pool[433];
                            contents[886] = pool[52];
                            contents[887] = pool[343];
                            contents[890] = pool[436];
                            contents[891] = pool[172];
                            contents[896] = pool[233];
                            contents[897] = pool[398];
                            contents[902] = pool[180];
                            contents[903] = pool[230];
                            contents[908] = pool[196];
                            contents[909] = pool[103];
                            contents[912] = pool[143];
                            contents[913] = new String[]{pool[14]};
                            contents[914] = pool[612];
                            contents[915] = pool[530];
                            contents[916] = pool[566];
                            contents[917] = pool[497];
                            contents[924] = pool[149];
                            contents[925] = pool[188];
                            contents[926] = pool[250];
                            contents[927] = pool[390];
                            contents[940] = pool[101];
                            contents[941] = pool[264];
                            contents[942] = pool[59];
                            contents[943] = pool[70];
                            contents[944] = pool[110];
                            contents[945] = pool[213];
                            contents[946] = pool[494];
                            contents[947] = pool[126];
                            contents[956] = pool[78];
                            contents[957] = pool[317];
                            contents[958] = pool[412];
                            contents[959] = pool[325];
                            contents[960] = pool[208];
                            contents[961] = pool[531];
                            contents[966] = pool[421];
                            contents[967] = pool[467];
                            contents[974] = pool[486];
                            contents[975] = pool[277];
                            contents[976] = pool[57];
                            contents[977] = pool[244];
                            contents[978] = pool[254];
                            contents[979] = pool[24];
                            contents[994] = pool[504];
                            contents[995] = pool[373];
                            contents[1006] = pool[395];
                            contents[1007] = pool[505];
                            contents[1010] = pool[312];
                            contents[1011] = pool[91];
                            contents[1014] = pool[151];
                            contents[1015] = pool[437];
                            contents[1038] = pool[281];
                            contents[1039] = new String[]{pool[285]};
                            contents[1042] = pool[31];
                            contents[1043] = pool[17];
                            contents[1046] = pool[503];
                            contents[1047] = pool[160];
                            contents[1048] = pool[38];
                            contents[1049] = pool[243];
                            contents[1050] = pool[536];
                            contents[1051] = pool[363];
                            contents[1052] = pool[86];
                            contents[1053] = pool[139];
                            contents[1058] = pool[610];
                            contents[1059] = pool[164];
                            contents[1064] = pool[16];
                            contents[1065] = pool[434];
                            contents[1066] = pool[514];
                            contents[1067] = pool[339];
                            contents[1074] = pool[561];
                            contents[1075] = pool[452];
                            contents[1076] = pool[396];
                            contents[1077] = pool[609];
                            contents[1078] = pool[171];
                            contents[1079] = pool[622];
                            contents[1080] = pool[138];
                            contents[1081] = pool[583];
                            contents[1086] = pool[475];
                            contents[1087] = pool[431];
                            contents[1090] = pool[506];
                            contents[1091] = pool[201];
                            contents[1092] = pool[242];
                            contents[1093] = pool[559];
                            contents[1102] = pool[490];
                            contents[1103] = pool[83];
                            contents[1104] = pool[127];
                            contents[1105] = pool[265];
                            contents[1116] = pool[2];
                            contents[1117] = pool[429];
                            contents[1122] = pool[66];
                            contents[1123] = pool[47];
                            contents[1126] = pool[22];
                            contents[1127] = pool[236];
                            contents[1130] = pool[225];
                            contents[1131] = pool[12];
                            contents[1144] = pool[375];
                            contents[1145] = pool[256];
                            contents[1150] = pool[528];
                            contents[1151] = pool[556];
                            contents[1152] = pool[449];
                            contents[1153] = pool[476];
                            contents[1158] = pool[430];
                            contents[1159] = pool[399];
                            contents[1162] = pool[159];
                            contents[1163] = pool[330];
                            contents[1164] = pool[502];
                            contents[1165] = pool[161];
                            contents[1178] = pool[334];
                            contents[1179] = pool[280];
                            contents[1182] = pool[193];
                            contents[1183] = pool[87];
                            contents[1186] = pool[614];
                            contents[1187] = pool[413];
                            contents[1192] = pool[6];
                            contents[1193] = pool[220];
                            contents[1200] = pool[227];
                            contents[1201] = pool[589];
                            contents[1202] = pool[134];
                            contents[1203] = pool[218];
                            contents[1206] = pool[418];
                            contents[1207] = pool[564];
                            contents[1208] = pool[318];
                            contents[1209] = pool[603];
                            contents[1210] = pool[590];
                            contents[1211] = new String[]{pool[237]};
                            contents[1212] = pool[387];
                            contents[1213] = pool[263];
                            contents[1218] = pool[432];
                            contents[1219] = pool[515];
                            contents[1220] = pool[581];
                            contents[1221] = pool[525];
                            contents[1224] = pool[586];
                            contents[1225] = pool[189];
                            contents[1228] = pool[470];
                            contents[1229] = pool[62];
                            contents[1230] = pool[215];
                            contents[1231] = pool[527];
                            contents[1234] = pool[606];
                            contents[1235] = pool[453];
                            contents[1244] = pool[310];
                            contents[1245] = pool[613];
                            contents[1248] = pool[464];
                            contents[1249] = pool[384];
                            contents[1258] = pool[163];
                            contents[1259] = pool[53];
                            contents[1260] = pool[43];
                            contents[1261] = pool[455];
                            contents[1262] = pool[516];
                            contents[1263] = pool[109];
                            contents[1282] = pool[131];
                            contents[1283] = pool[416];
                            contents[1286] = pool[9];
                            contents[1287] = pool[95];
                            contents[1288] = pool[60];
                            contents[1289] = pool[618];
                            contents[1290] = pool[346];
                            contents[1291] = pool[50];
                            contents[1294] = pool[289];
                            contents[1295] = new String[]{pool[194]};
                            contents[1298] = pool[551];
                            contents[1299] = pool[491];
                            contents[1308] = pool[473];
                            contents[1309] = pool[555];
                            contents[1310] = pool[51];
                            contents[1311] = pool[204];
                            contents[1312] = pool[422];
                            contents[1313] = pool[319];
                            contents[1314] = pool[3];
                            contents[1315] = pool[217];
                            contents[1320] = pool[549];
                            contents[1321] = pool[332];
                            contents[1324] = pool[248];
                            contents[1325] = pool[296];
                            contents[1326] = pool[76];
                            contents[1327] = pool[320];
                            contents[1334] = pool[279];
                            contents[1335] = pool[293];
                            contents[1338] = pool[495];
                            contents[1339] = pool[337];
                            contents[1340] = pool[68];
                            contents[1341] = pool[364];
                            contents[1344] = pool[64];
                            contents[1345] = pool[231];
                            contents[1346] = pool[197];
                            contents[1347] = pool[94];
                            contents[1350] = pool[365];
                            contents[1351] = pool[56];
                            contents[1352] = pool[141];
                            contents[1353] = new String[]{pool[85]};
                            contents[1358] = pool[545];
                            contents[1359] = pool[267];
                            contents[1372] = pool[315];
                            contents[1373] = pool[591];
                            contents[1374] = pool[272];
                            contents[1375] = pool[388];
                            contents[1376] = pool[460];
                            contents[1377] = pool[456];
                            contents[1392] = pool[165];
                            contents[1393] = pool[223];
                            contents[1394] = pool[466];
                            contents[1395] = pool[211];
                            contents[1398] = pool[104];
                            contents[1399] = pool[1];
                            contents[1400] = pool[408];
                            contents[1401] = pool[479];
                            contents[1412] = pool[156];
                            contents[1413] = pool[508];
                            contents[1414] = pool[499];
                            contents[1415] = pool[186];
                            contents[1422] = pool[245];
                            contents[1423] = pool[405];
                            contents[1428] = pool[226];
                            contents[1429] = pool[232];
                            contents[1430] = pool[419];
                            contents[1431] = pool[25];
                            contents[1432] = pool[342];
                            contents[1433] = pool[69];
                            contents[1440] = pool[150];
                            contents[1441] = pool[266];
                            // The table is published only after every slot is set, so the static
                            // initializer completes both fields before any method can use them.
                            table = contents;
                            // Leaves both loops at once; this is the only exit from the decoding
                            // loop.
                            break outer;
                        }
                    // First segment: store the chunk and, if chars remain, continue outer, which
                    // resets key to 6 and stage to -1 for the next chunk.
                    default:
                        decoded[count++] = plain;
                        if ((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = ""
                                .length();
                        chunkLength = '\u0012';
                        pos = -1;
                        break;
                }
                // Shared by both switch paths that break out: after the first segment ends and
                // after each non-final chunk of the second, the next chunk is taken with salt 24
                // and stage 0.
                key = 24;
                pos++;
                chunk = encoded.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }

  /**
   * Returns a new nine-element array of pooled strings on each call, so callers may change it
   * without touching stringPool. The positions it draws from (222, 474, 48 and so on) are fixed.
   */
  public static final String[] get_msgid_plural_table() {
    String[] result = new String[9];
    String[] pool = Messages_ja.stringPool;
    result[0] = pool[222];
    result[1] = pool[474];
    result[2] = pool[48];
    result[3] = pool[144];
    result[4] = pool[354];
    result[5] = pool[214];
    result[6] = pool[7];
    result[7] = pool[518];
    result[8] = pool[240];
    return result;
  }

  // Open-addressing hash table of key/value pairs, probed with double hashing.
  public Object lookup(String key) {
    // Masking the sign bit keeps the hash non-negative, so the remainders below fall in 0..720 and
    // 0..718 even for negative hash codes.
    int hash = key.hashCode() & Integer.MAX_VALUE;
    // % binds tighter than <<, so this is (hash % 721) * 2, an even home slot from 0 to 1440. For
    // example, a hash of 1500 gives 1500 % 721 = 58, so slot 116.
    int index = hash % 721 << 1;
    Object entry = table[index];
    // An empty home slot means no key with this hash was stored, and null goes back to
    // handleGetObject.
    if (entry == null) {
      return null;
    }
    else if (key.equals(entry)) {
      return table[index + 1];
    }
    else {
      // + binds tighter than <<, so the step is ((hash % 719) + 1) * 2: even, and at least 2, so
      // probing never stays on one slot or lands on a value slot. For a hash of 1500 it is (62 +
      // 1) * 2 = 126.
      int step = hash % 719 + 1 << 1;

      do {
        index += step;
        // One subtraction always suffices: the index is at most 1440 and the step at most 1438, so
        // their sum stays below 2884. For example, 1400 + 126 = 1526 wraps to 84.
        if (index >= 1442) {
          index -= 1442;
        }

        entry = table[index];
        // Reaching an empty key slot ends the probe chain, so an absent key returns null.
        if (entry == null) {
          return null;
        }
      } while(!key.equals(entry));

      // The loop exits only on a matching key, and the value sits in the odd slot just after it.
      return table[index + 1];
    }
  }

  @Override
  public Object handleGetObject(String key) throws MissingResourceException {
    // A missing key yields null here; ResourceBundle.getObject then tries the parent bundle and
    // throws MissingResourceException if none has the key.
    Object value = lookup(key);
    // Unwraps one-element String[] values to their first string, so getString works on them. Plain
    // strings and null pass through unchanged.
    return value instanceof String[] ? ((String[])value)[0] : value;
  }

  @Override
  public Enumeration getKeys() {
    // Anonymous cursor over the table's even slots. idx always points at the next key to return,
    // or at 1442 once none remain.
    return new Enumeration() {
      // Even index of the next occupied key slot. It advances in steps of 2, so value slots are
      // never returned as keys.
      private int idx;

      {
        // The result of this static call on Messages_zh_CN only decides whether the skip loop
        // below may take more than one step: a null result stops it after its first step of 2.
        String marker = Messages_zh_CN.XmlUtilExa();
        this.idx = 0;

        // Moves idx to the first non-null key slot. With the table above, slot 0 already holds the
        // empty-string key, so the loop body does not run.
        while(this.idx < 1442 && table[this.idx] == null) {
          this.idx += 2;
          if (marker == null) {
            break;
          }
        }

      }

      @Override
      public boolean hasMoreElements() {
        // 1442 marks the end. Callers must check this before nextElement, since nextElement reads
        // table[idx] and past the end that read throws ArrayIndexOutOfBoundsException.
        return this.idx < 1442;
      }

      @Override
      public Object nextElement() {
        // Reads the key before advancing, so the enumeration returns keys in slot order, not in
        // insertion or alphabetical order.
        Object key = table[this.idx];

        // Steps at least once and then skips empty key slots, leaving idx on the next key or at
        // 1442 for hasMoreElements.
        do {
          this.idx += 2;
        } while(this.idx < 1442 && table[this.idx] == null);

        return key;
      }
    };
  }

  /**
   * Gives 0 for every n, negative, zero or large.
   */
  public static long pluralEval(long n) {
    return 0L;
  }

  /**
   * Makes the protected parent field of ResourceBundle public. It is null unless a parent was set,
   * for example by ResourceBundle.getBundle when it links this bundle to its fallback.
   */
  public ResourceBundle getParent() {
    return parent;
  }

  /**
   * Converts a chunk into a fresh mutable array for decodeString, so the encoded segment string
   * itself is never changed.
   */
  private static char[] toCharBuffer(String text) {
    char[] chars = text.toCharArray();
    // A one-char chunk gets an extra XOR with 23 before the usual per-position key. Longer chunks
    // are passed on untouched.
    if (chars.length < 2) {
      chars[0] = (char)(chars[0] ^ 23);
    }

    return chars;
  }

  /**
   * XORs each char with salt ^ key, where key repeats every seven positions, then interns the
   * result. Because XOR is its own inverse, applying the same salt twice would restore the input.
   */
  private static String decodeString(int salt, char[] chars) {
    int length = chars.length;
    int pos = 0;

    while(length > pos) {
      int key;
      // The seven-value key cycles with position: chars at positions 0, 7, 14 and so on all use
      // 75.
      switch (pos % 7) {
        case 0:
          key = 75;
          break;
        case 1:
          key = 27;
          break;
        case 2:
          key = 105;
          break;
        case 3:
          key = 98;
          break;
        case 4:
          key = 40;
          break;
        case 5:
          key = 8;
          break;
        default:
          key = 23;
          break;
      }
      // With salt 6 at position 0 the mask is 6 ^ 75 = 77; with salt 24 at position 8 (8 % 7 = 1)
      // it is 24 ^ 27 = 3. Only the low 16 bits of the char are kept.
      chars[pos] = (char)(chars[pos] ^ (salt ^ key));
      ++pos;
    }

    // Interning makes equal decoded strings share one instance across the pool; lookup still
    // compares with equals.
    return (new String(chars)).intern();
  }
}
