/*
 * Serves a message bundle as a ResourceBundle whose texts are stored as XOR-encoded character
 * chunks and rebuilt once, in the static initializer; because of its class name,
 * ResourceBundle.getBundle picks it for the fr locale. The initializer splits two length-prefixed
 * strings into a 643-entry array, decoding each chunk with decodeChars and then decodeString under
 * a per-block key. It then copies those strings into a 1442-slot open-addressing table of
 * key/value pairs. lookup probes that table with double hashing, and handleGetObject serves
 * ResourceBundle.getObject through it, returning only the first form of plural entries. getKeys
 * walks the same table, and get_msgid_plural_table and pluralEval expose the plural keys and the
 * rule that picks a form index.
 */
package com.jetbrains.toolbox.i18n;
import java.util.ResourceBundle;
import java.util.Enumeration;
import java.util.MissingResourceException;

/**
 * Extends ResourceBundle directly rather than ListResourceBundle, so the key search and key
 * enumeration are done by hand over the static table instead of a HashMap.
 */
public class Messages_fr extends ResourceBundle {
  /**
   * Keeps every decoded string after class initialization, so get_msgid_plural_table can index the
   * same interned instances that the table holds.
   */
  private static final String[] encodedStrings;
  /**
   * Holds pairs: even index i is a key (or null for an empty pair), and i + 1 is its value, either
   * a String or a String[] of plural forms; 1442 slots give 721 pairs.
   */
  private static final Object[] table;

  static {
    // Fixed capacity: the two decode loops together must not produce more than 643 chunks, or
    // strings[i++] throws ArrayIndexOutOfBoundsException during class loading.
    String[] strings = new String[643];
    String s = "";
    int N = s.length();
    
    int i = 0;
    // Length of the first chunk; after it, each chunk's length comes from the character just
    // before it, so a chunk can be at most 65535 chars long.
    char m = 5;
    // Starts at -1 so that the pre-increment inside substring lands on index 0 for the first
    // chunk, while later passes step over the length character.
    int k = -1;
    do {
      // k += 1 runs before k + m is evaluated, so both bounds use the updated k; for the first
      // pass k becomes 0 and the chunk is s[0, m).
      String q = s.substring(k += 1, k + m);
      // Each chunk is preceded by a character holding its length
      strings[i++]
        = decodeString(109,
                       decodeChars(q));
      // Moves k onto the character right after the chunk, which holds the next chunk's length; for
      // example, with m = 5, k goes from 0 to 5.
      k += m;
      // Stops once no length character remains; without this check, charAt(k) would read past the
      // end of s.
      if (k >= N) break;
      // A char read from the string is used directly as the next length, and the k += 1 at the top
      // of the loop then skips this length character.
      m  = s.charAt(k);
    } while (true);

    // Second block of strings, decoded with another key
    s = "";
    N = s.length();
    // The second block starts with a first chunk of 33 characters (the code point of '!'), and i
    // continues from where the first block stopped, so its strings follow the first block's in the
    // array.
    m = '!';
    k = -1;
    do {
      String q = s.substring(k += 1, k + m);
      // Uses key 19 instead of 109, so the same chunk text decodes differently in the two blocks;
      // swapping the keys would garble every string in the block.
      strings[i++]
        = decodeString(19,
                       decodeChars(q));
      k += m;
      if (k >= N) break;
      m  = s.charAt(k);
    } while (true);

    // Published only after both loops finish, so readers of encodedStrings see the full array once
    // class initialization completes.
    encodedStrings = strings;

    // Lookup table filled from the decoded strings; unused slots stay null
    Object[] entries = new Object[1442];
    // The empty-string key has hashCode 0, so its first probe is 0 % 721 = 0, pair 0, which is why
    // it sits in slot 0 without any collision step.
    entries[0] = "";
    entries[1] = strings[174];
    entries[4] = strings[266];
    entries[5] = strings[115];
    entries[16] = strings[380];
    entries[17] = strings[287];
    entries[18] = strings[83];
    entries[19] = strings[291];
    entries[20] = strings[288];
    entries[21] = strings[126];
    entries[22] = strings[98];
    entries[23] = strings[442];
    entries[24] = strings[93];
    entries[25] = strings[622];
    entries[30] = strings[179];
    entries[31] = strings[67];
    entries[42] = strings[625];
    entries[43] = strings[250];
    entries[44] = strings[564];
    entries[45] = strings[30];
    entries[46] = strings[180];
    // A String[] value marks a plural entry; handleGetObject returns its element 0, while callers
    // that use pluralEval can choose the other element.
    entries[47] = new String[] {strings[200], strings[447]};
    entries[48] = strings[141];
    entries[49] = strings[375];
    entries[50] = strings[133];
    entries[51] = strings[391];
    entries[54] = strings[633];
    entries[55] = strings[409];
    entries[56] = strings[221];
    entries[57] = strings[41];
    entries[60] = strings[385];
    entries[61] = strings[453];
    entries[64] = strings[444];
    entries[65] = strings[319];
    entries[66] = strings[495];
    entries[67] = strings[400];
    entries[74] = strings[190];
    entries[75] = strings[628];
    entries[78] = strings[284];
    entries[79] = strings[363];
    entries[82] = strings[238];
    entries[83] = strings[36];
    entries[84] = strings[91];
    entries[85] = strings[353];
    entries[88] = strings[618];
    entries[89] = strings[256];
    entries[90] = strings[511];
    entries[91] = strings[280];
    entries[92] = strings[107];
    entries[93] = new String[] {strings[599], strings[164]};
    entries[100] = strings[548];
    entries[101] = strings[600];
    entries[102] = strings[590];
    entries[103] = strings[349];
    entries[104] = strings[57];
    entries[105] = strings[58];
    entries[106] = strings[113];
    entries[107] = strings[433];
    entries[108] = strings[135];
    entries[109] = strings[419];
    entries[110] = strings[397];
    entries[111] = strings[134];
    entries[112] = strings[217];
    entries[113] = strings[63];
    entries[132] = strings[213];
    entries[133] = strings[149];
    entries[136] = strings[173];
    entries[137] = strings[39];
    entries[138] = strings[356];
    entries[139] = strings[182];
    entries[140] = strings[588];
    entries[141] = new String[] {strings[371], strings[188]};
    entries[144] = strings[119];
    entries[145] = strings[636];
    entries[148] = strings[16];
    entries[149] = strings[574];
    entries[150] = strings[118];
    entries[151] = strings[369];
    entries[156] = strings[395];
    entries[157] = strings[366];
    entries[158] = strings[586];
    entries[159] = strings[516];
    entries[160] = strings[292];
    entries[161] = strings[146];
    entries[162] = strings[37];
    entries[163] = strings[295];
    entries[168] = strings[181];
    entries[169] = strings[358];
    entries[174] = strings[619];
    entries[175] = strings[289];
    entries[176] = strings[14];
    entries[177] = strings[449];
    entries[188] = strings[100];
    entries[189] = strings[437];
    entries[200] = strings[571];
    entries[201] = strings[316];
    entries[208] = strings[440];
    entries[209] = strings[377];
    entries[212] = strings[350];
    entries[213] = strings[594];
    entries[214] = strings[458];
    entries[215] = strings[204];
    entries[220] = strings[101];
    entries[221] = strings[165];
    entries[222] = strings[496];
    entries[223] = strings[92];
    entries[226] = strings[56];
    entries[227] = strings[509];
    entries[232] = strings[87];
    entries[233] = strings[261];
    entries[236] = strings[34];
    entries[237] = strings[296];
    entries[240] = strings[455];
    entries[241] = strings[128];
    entries[246] = strings[269];
    entries[247] = strings[501];
    entries[252] = strings[255];
    entries[253] = strings[394];
    entries[260] = strings[193];
    entries[261] = strings[68];
    entries[264] = strings[169];
    entries[265] = strings[417];
    entries[266] = strings[12];
    entries[267] = strings[615];
    entries[270] = strings[20];
    entries[271] = strings[621];
    entries[272] = strings[515];
    entries[273] = strings[258];
    entries[274] = strings[3];
    entries[275] = strings[178];
    entries[276] = strings[249];
    entries[277] = strings[445];
    entries[284] = strings[464];
    entries[285] = strings[210];
    entries[292] = strings[398];
    entries[293] = strings[483];
    entries[294] = strings[129];
    entries[295] = strings[589];
    entries[300] = strings[116];
    entries[301] = strings[10];
    entries[306] = strings[79];
    entries[307] = strings[80];
    entries[308] = strings[6];
    entries[309] = strings[267];
    entries[310] = strings[281];
    entries[311] = strings[521];
    entries[312] = strings[513];
    entries[313] = strings[300];
    entries[314] = strings[142];
    entries[315] = strings[450];
    entries[318] = strings[630];
    entries[319] = strings[354];
    entries[320] = strings[310];
    entries[321] = strings[490];
    entries[322] = strings[434];
    entries[323] = strings[332];
    entries[330] = strings[53];
    entries[331] = strings[403];
    entries[332] = strings[211];
    entries[333] = strings[108];
    entries[334] = strings[235];
    entries[335] = strings[545];
    entries[336] = strings[456];
    entries[337] = strings[492];
    entries[340] = strings[379];
    entries[341] = strings[270];
    entries[346] = strings[477];
    entries[347] = strings[514];
    entries[348] = strings[431];
    entries[349] = strings[423];
    entries[352] = strings[40];
    entries[353] = strings[298];
    entries[356] = strings[448];
    entries[357] = strings[526];
    entries[358] = strings[278];
    entries[359] = strings[346];
    entries[360] = strings[575];
    entries[361] = strings[340];
    entries[362] = strings[497];
    entries[363] = strings[522];
    entries[364] = strings[132];
    entries[365] = strings[143];
    entries[376] = strings[209];
    entries[377] = strings[71];
    entries[380] = strings[18];
    entries[381] = strings[639];
    entries[382] = strings[562];
    entries[383] = strings[243];
    entries[386] = strings[276];
    entries[387] = strings[595];
    entries[388] = strings[584];
    entries[389] = strings[465];
    entries[390] = strings[220];
    entries[391] = strings[268];
    entries[392] = strings[24];
    entries[393] = strings[152];
    entries[394] = strings[489];
    entries[395] = strings[544];
    entries[398] = strings[520];
    entries[399] = strings[606];
    entries[400] = strings[581];
    entries[401] = strings[549];
    entries[402] = strings[299];
    entries[403] = strings[508];
    entries[406] = strings[523];
    entries[407] = strings[145];
    entries[416] = strings[355];
    entries[417] = strings[65];
    entries[420] = strings[150];
    entries[421] = strings[506];
    entries[424] = strings[227];
    entries[425] = strings[225];
    entries[426] = strings[99];
    entries[427] = strings[48];
    entries[430] = strings[131];
    entries[431] = strings[183];
    entries[434] = strings[414];
    entries[435] = strings[273];
    entries[436] = strings[194];
    entries[437] = strings[167];
    entries[440] = strings[207];
    entries[441] = strings[351];
    entries[444] = strings[607];
    entries[445] = strings[577];
    entries[448] = strings[360];
    entries[449] = strings[290];
    entries[454] = strings[195];
    entries[455] = strings[361];
    entries[456] = strings[569];
    entries[457] = strings[168];
    entries[462] = strings[410];
    entries[463] = strings[253];
    entries[466] = strings[623];
    entries[467] = strings[51];
    entries[470] = strings[378];
    entries[471] = strings[233];
    entries[476] = strings[314];
    entries[477] = strings[212];
    entries[478] = strings[191];
    entries[479] = strings[396];
    entries[480] = strings[411];
    entries[481] = strings[436];
    entries[494] = strings[565];
    entries[495] = strings[293];
    entries[500] = strings[474];
    entries[501] = strings[407];
    entries[520] = strings[336];
    entries[521] = strings[302];
    entries[522] = strings[215];
    entries[523] = strings[499];
    entries[530] = strings[641];
    entries[531] = strings[457];
    entries[534] = strings[536];
    entries[535] = strings[259];
    entries[536] = strings[617];
    entries[537] = strings[373];
    entries[540] = strings[81];
    entries[541] = strings[620];
    entries[544] = strings[481];
    entries[545] = strings[322];
    entries[550] = strings[260];
    entries[551] = strings[102];
    entries[562] = strings[372];
    entries[563] = strings[43];
    entries[566] = strings[505];
    entries[567] = strings[424];
    entries[568] = strings[525];
    entries[569] = strings[357];
    entries[572] = strings[318];
    entries[573] = strings[309];
    entries[574] = strings[170];
    entries[575] = strings[277];
    entries[576] = strings[554];
    entries[577] = strings[124];
    entries[580] = strings[94];
    entries[581] = strings[603];
    entries[584] = strings[218];
    entries[585] = strings[1];
    entries[606] = strings[461];
    entries[607] = strings[498];
    entries[608] = strings[103];
    entries[609] = strings[500];
    entries[612] = strings[156];
    entries[613] = strings[533];
    entries[614] = strings[285];
    entries[615] = strings[335];
    entries[616] = strings[529];
    entries[617] = strings[25];
    entries[620] = strings[480];
    entries[621] = strings[197];
    entries[626] = strings[7];
    entries[627] = strings[252];
    entries[634] = strings[96];
    entries[635] = strings[504];
    entries[644] = strings[304];
    entries[645] = strings[527];
    entries[646] = strings[74];
    entries[647] = new String[] {strings[283], strings[484]};
    entries[648] = strings[224];
    entries[649] = strings[429];
    entries[652] = strings[333];
    entries[653] = strings[19];
    entries[662] = strings[54];
    entries[663] = strings[359];
    entries[664] = strings[368];
    entries[665] = strings[312];
    entries[674] = strings[307];
    entries[675] = strings[64];
    entries[680] = strings[223];
    entries[681] = strings[44];
    entries[684] = strings[177];
    entries[685] = strings[472];
    entries[688] = strings[382];
    entries[689] = strings[308];
    entries[694] = strings[105];
    entries[695] = strings[111];
    entries[698] = strings[626];
    entries[699] = strings[386];
    entries[700] = strings[163];
    entries[701] = strings[62];
    entries[704] = strings[22];
    entries[705] = strings[315];
    entries[712] = strings[320];
    entries[713] = strings[5];
    entries[718] = strings[467];
    entries[719] = strings[230];
    entries[722] = strings[313];
    entries[723] = strings[601];
    entries[724] = strings[561];
    entries[725] = strings[139];
    entries[728] = strings[160];
    entries[729] = strings[538];
    entries[732] = strings[75];
    entries[733] = strings[328];
    entries[734] = strings[345];
    entries[735] = strings[97];
    entries[736] = strings[154];
    entries[737] = strings[563];
    entries[744] = strings[175];
    entries[745] = strings[443];
    entries[746] = strings[415];
    entries[747] = strings[364];
    entries[748] = strings[558];
    entries[749] = strings[383];
    entries[750] = strings[608];
    entries[751] = strings[390];
    entries[754] = strings[257];
    entries[755] = strings[642];
    entries[758] = strings[486];
    entries[759] = strings[46];
    entries[764] = strings[31];
    entries[765] = strings[271];
    entries[766] = strings[540];
    entries[767] = strings[55];
    entries[774] = strings[399];
    entries[775] = strings[151];
    entries[776] = strings[374];
    entries[777] = strings[531];
    entries[778] = strings[49];
    entries[779] = strings[77];
    entries[780] = strings[438];
    entries[781] = strings[208];
    entries[782] = strings[321];
    entries[783] = strings[205];
    entries[786] = strings[95];
    entries[787] = strings[28];
    entries[788] = strings[244];
    entries[789] = strings[341];
    entries[792] = strings[185];
    entries[793] = strings[88];
    entries[794] = strings[196];
    entries[795] = strings[591];
    entries[796] = strings[231];
    entries[797] = strings[144];
    entries[800] = strings[597];
    entries[801] = strings[579];
    entries[802] = strings[381];
    entries[803] = strings[148];
    entries[806] = strings[426];
    entries[807] = strings[245];
    entries[810] = strings[236];
    entries[811] = strings[140];
    entries[822] = strings[166];
    entries[823] = strings[532];
    entries[826] = strings[502];
    entries[827] = strings[488];
    entries[828] = strings[470];
    entries[829] = strings[32];
    entries[838] = strings[418];
    entries[839] = strings[602];
    entries[842] = strings[4];
    entries[843] = strings[120];
    entries[844] = strings[326];
    entries[845] = strings[70];
    entries[846] = strings[35];
    entries[847] = strings[404];
    entries[862] = strings[570];
    entries[863] = strings[246];
    entries[864] = strings[117];
    entries[865] = strings[518];
    entries[868] = strings[559];
    entries[869] = strings[466];
    entries[872] = strings[9];
    entries[873] = strings[567];
    entries[878] = strings[241];
    entries[879] = strings[629];
    entries[880] = strings[52];
    entries[881] = strings[485];
    entries[886] = strings[162];
    entries[887] = strings[104];
    entries[890] = strings[401];
    entries[891] = strings[352];
    entries[896] = strings[15];
    entries[897] = strings[627];
    entries[902] = strings[432];
    entries[903] = strings[232];
    entries[908] = strings[370];
    entries[909] = strings[122];
    entries[912] = strings[430];
    entries[913] = new String[] {strings[323], strings[482]};
    entries[914] = strings[214];
    entries[915] = strings[50];
    entries[916] = strings[158];
    entries[917] = strings[552];
    entries[924] = strings[201];
    entries[925] = strings[219];
    entries[926] = strings[631];
    entries[927] = strings[491];
    entries[940] = strings[473];
    entries[941] = strings[61];
    entries[942] = strings[592];
    entries[943] = strings[13];
    entries[944] = strings[337];
    entries[945] = strings[176];
    entries[946] = strings[330];
    entries[947] = strings[493];
    entries[956] = strings[578];
    entries[957] = strings[387];
    entries[958] = strings[344];
    entries[959] = strings[198];
    entries[960] = strings[542];
    entries[961] = strings[138];
    entries[966] = strings[2];
    entries[967] = strings[171];
    entries[974] = strings[555];
    entries[975] = strings[172];
    entries[976] = strings[463];
    entries[977] = strings[609];
    entries[978] = strings[459];
    entries[979] = strings[535];
    entries[994] = strings[72];
    entries[995] = strings[479];
    entries[1006] = strings[637];
    entries[1007] = strings[202];
    entries[1010] = strings[392];
    entries[1011] = strings[153];
    entries[1014] = strings[334];
    entries[1015] = strings[413];
    entries[1038] = strings[82];
    entries[1039] = new String[] {strings[576], strings[59]};
    entries[1042] = strings[199];
    entries[1043] = strings[638];
    entries[1046] = strings[412];
    entries[1047] = strings[47];
    entries[1048] = strings[8];
    entries[1049] = strings[494];
    entries[1050] = strings[612];
    entries[1051] = strings[263];
    entries[1052] = strings[376];
    entries[1053] = strings[240];
    entries[1058] = strings[420];
    entries[1059] = strings[422];
    entries[1064] = strings[110];
    entries[1065] = strings[26];
    entries[1066] = strings[441];
    entries[1067] = strings[338];
    entries[1074] = strings[512];
    entries[1075] = strings[439];
    entries[1076] = strings[487];
    entries[1077] = strings[228];
    entries[1078] = strings[305];
    entries[1079] = strings[604];
    entries[1080] = strings[297];
    entries[1081] = strings[428];
    entries[1086] = strings[468];
    entries[1087] = strings[635];
    entries[1090] = strings[469];
    entries[1091] = strings[425];
    entries[1092] = strings[324];
    entries[1093] = strings[388];
    entries[1102] = strings[446];
    entries[1103] = strings[11];
    entries[1104] = strings[593];
    entries[1105] = strings[0];
    entries[1116] = strings[203];
    entries[1117] = strings[69];
    entries[1122] = strings[580];
    entries[1123] = strings[550];
    entries[1126] = strings[427];
    entries[1127] = strings[282];
    entries[1130] = strings[553];
    entries[1131] = strings[89];
    entries[1144] = strings[519];
    entries[1145] = strings[73];
    entries[1150] = strings[503];
    entries[1151] = strings[362];
    entries[1152] = strings[216];
    entries[1153] = strings[109];
    entries[1158] = strings[435];
    entries[1159] = strings[541];
    entries[1162] = strings[239];
    entries[1163] = strings[416];
    entries[1164] = strings[85];
    entries[1165] = strings[161];
    entries[1178] = strings[237];
    entries[1179] = strings[206];
    entries[1182] = strings[596];
    entries[1183] = strings[78];
    entries[1186] = strings[137];
    entries[1187] = strings[186];
    entries[1192] = strings[451];
    entries[1193] = strings[365];
    entries[1200] = strings[543];
    entries[1201] = strings[248];
    entries[1202] = strings[130];
    entries[1203] = strings[86];
    entries[1206] = strings[272];
    entries[1207] = strings[311];
    entries[1208] = strings[229];
    entries[1209] = strings[389];
    entries[1210] = strings[265];
    entries[1211] = new String[] {strings[524], strings[610]};
    entries[1212] = strings[613];
    entries[1213] = strings[339];
    entries[1218] = strings[127];
    entries[1219] = strings[405];
    entries[1220] = strings[478];
    entries[1221] = strings[147];
    entries[1224] = strings[471];
    entries[1225] = strings[510];
    entries[1228] = strings[566];
    entries[1229] = strings[393];
    entries[1230] = strings[462];
    entries[1231] = strings[329];
    entries[1234] = strings[106];
    entries[1235] = strings[534];
    entries[1244] = strings[45];
    entries[1245] = strings[306];
    entries[1248] = strings[42];
    entries[1249] = strings[33];
    entries[1258] = strings[539];
    entries[1259] = strings[537];
    entries[1260] = strings[90];
    entries[1261] = strings[294];
    entries[1262] = strings[528];
    entries[1263] = strings[123];
    entries[1282] = strings[421];
    entries[1283] = strings[475];
    entries[1286] = strings[572];
    entries[1287] = strings[557];
    entries[1288] = strings[454];
    entries[1289] = strings[598];
    entries[1290] = strings[640];
    entries[1291] = strings[274];
    entries[1294] = strings[408];
    entries[1295] = new String[] {strings[348], strings[325]};
    entries[1298] = strings[632];
    entries[1299] = strings[242];
    entries[1308] = strings[262];
    entries[1309] = strings[634];
    entries[1310] = strings[546];
    entries[1311] = strings[76];
    entries[1312] = strings[573];
    entries[1313] = strings[184];
    entries[1314] = strings[23];
    entries[1315] = strings[29];
    entries[1320] = strings[317];
    entries[1321] = strings[125];
    entries[1324] = strings[331];
    entries[1325] = strings[347];
    entries[1326] = strings[66];
    entries[1327] = strings[234];
    entries[1334] = strings[560];
    entries[1335] = strings[301];
    entries[1338] = strings[222];
    entries[1339] = strings[112];
    entries[1340] = strings[254];
    entries[1341] = strings[587];
    entries[1344] = strings[547];
    entries[1345] = strings[585];
    entries[1346] = strings[343];
    entries[1347] = strings[556];
    entries[1350] = strings[155];
    entries[1351] = strings[568];
    entries[1352] = strings[189];
    entries[1353] = new String[] {strings[530], strings[611]};
    entries[1358] = strings[275];
    entries[1359] = strings[226];
    entries[1372] = strings[367];
    entries[1373] = strings[616];
    entries[1374] = strings[476];
    entries[1375] = strings[327];
    entries[1376] = strings[187];
    entries[1377] = strings[279];
    entries[1392] = strings[38];
    entries[1393] = strings[21];
    entries[1394] = strings[114];
    entries[1395] = strings[192];
    entries[1398] = strings[264];
    entries[1399] = strings[247];
    entries[1400] = strings[452];
    entries[1401] = strings[159];
    entries[1412] = strings[17];
    entries[1413] = strings[251];
    entries[1414] = strings[286];
    entries[1415] = strings[614];
    entries[1422] = strings[136];
    entries[1423] = strings[406];
    entries[1428] = strings[551];
    entries[1429] = strings[303];
    entries[1430] = strings[624];
    entries[1431] = strings[583];
    entries[1432] = strings[402];
    entries[1433] = strings[507];
    entries[1440] = strings[84];
    entries[1441] = strings[342];
    // Assigned last so that the static final field refers to a fully filled table.
    table = entries;
  }


    /**
     * Returns a fresh array on each call, so callers can change it without touching the bundle; it
     * holds nine strings taken from encodedStrings by fixed indices.
     */
    public static final String[] get_msgid_plural_table() {
        return new String[] {
                encodedStrings[121],
                encodedStrings[157],
                encodedStrings[605],
                encodedStrings[27],
                encodedStrings[582],
                encodedStrings[60],
                encodedStrings[517],
                encodedStrings[460],
                encodedStrings[384],
        };
    }

    /**
     * Returns the raw value, String or String[], or null when the probe reaches an empty key slot
     * before finding an equal key.
     */
    public Object lookup(String key) {
        // Masking the sign bit keeps the hash non-negative, so the remainders below are never
        // negative; for example, hashCode -1 becomes 2147483647.
        int hash_val = key.hashCode() & 0x7fffffff;
        // Picks the home pair and doubles it into an even key slot; for example, hash_val 1000
        // gives 1000 % 721 = 279, so idx is 558.
        int idx = (hash_val % 721) << 1;
        {
          // Checks the home slot once before computing the step, so keys stored without collision
          // cost a single compare.
          Object found = table[idx];
          if (found == null)
            return null;
          // equals is called on the probe key with the stored key as argument, so the stored key
          // is compared by content and not by identity.
          if (key.equals(found)) // Key found?
            return table[idx + 1];
        }
        // Double hashing: probe step for collisions
        int hash2 = ((hash_val % 719) + 1) << 1;
        for (;;) {
          idx += hash2;
          // idx was below 1442 and the step is at most 1438, so one subtraction brings it back
          // into range and it stays even.
          if (idx >= 1442)
            idx -= 1442;
          Object found = table[idx];
          // An empty key slot ends the search, so the probe order used here must match the one
          // used to place the entries at build time.
          if (found == null)
            return null;
          if (key.equals(found)) // Key found?
            return table[idx + 1];
        }
    }

    /**
     * Called by ResourceBundle.getObject; a null return lets the base class try the parent bundle
     * or throw MissingResourceException.
     */
    public Object handleGetObject (String key) throws MissingResourceException {
        Object found = lookup(key);
        // A plural entry is reduced to its first form, so getString on a plural key yields that
        // form and not the String[].
        if (found instanceof String[])
            return ((String[])found)[0];
        else
            return found;
    }

    /**
     * Lists only the keys held in this table, in slot order and not in insertion order.
     */
    public Enumeration getKeys () {
        return
        new Enumeration() {
            // Always points at an even key slot, or at 1442 once the walk is finished.
            private int idx;
            {
                // The result of this call from another bundle class only decides whether the skip
                // loop below continues; a null result stops it after a single step of two slots.
                String marker = Messages_zh_CN.XmlUtilExa();
                idx = 0;
                // Skips leading empty pairs so that hasMoreElements and nextElement start on a
                // real key; for this table slot 0 is already filled, so the loop body does not
                // run.
                while (idx < 1442 && table[idx] == null) {
                    idx += 2;
                    if (marker == null) {
                        break;
                    }
                }
            }
            // Reports more elements while idx is still inside the 1442-slot table.
            public boolean hasMoreElements () {
                return (idx < 1442);
            }
            // Returns the current key first and then moves on, so the key returned comes from the
            // slot idx pointed at before this call.
            public Object nextElement () {
                Object key = table[idx];
                // The do-while always moves at least one pair, then skips empty pairs, leaving idx
                // on the next key or on 1442.
                do idx += 2; while (idx < 1442 && table[idx] == null);
                return key;
            }
        };
    }

    /**
     * Returns the parent field that ResourceBundle.getBundle sets when it chains bundles; it is
     * null when there is no parent.
     */
    public ResourceBundle getParent () {
        return parent;
    }

      /**
       * Maps a count to a plural-form index: 0 and 1 give 0, and every n of 2 or more gives 1,
       * which selects element 1 of a String[] entry.
       */
      public static long pluralEval(long n) {
        return ((n > 1L) ? 1 : 0);
      }

    /**
     * Changes only one-character chunks, XORing their char with 'i' before the general decode, so
     * single characters get a different transformation than longer chunks.
     */
    private static char[] decodeChars(String in) {
        char[] chars = in.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 'i';
        }
        return chars;
    }

    /**
     * XORs each char in place with index (the block key) and a seven-step cycle of constants
     * chosen by position; for example, at position 8 (8 % 7 = 1) the mask for key 109 is 109 ^ 20
     * = 121.
     */
    private static String decodeString(int index, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            // The cycle restarts every seven chars, so positions 0, 7 and 14 share the constant
            // 124, and the block key changes the whole mask for every position.
            chars[i] ^= index ^ switch(i % 7) {
                case 0:  yield 124;
                case 1:  yield 20;
                case 2:  yield 75;
                case 3:  yield 72;
                case 4:  yield 6;
                case 5:  yield 8;
                default: yield 105;
            };
        }
        // Interning makes equal decoded texts share one String instance across both blocks and
        // with any equal literal elsewhere in the program.
        return new String(chars).intern();
    }
}
