package com.jetbrains.toolbox.i18n;
import java.util.ResourceBundle;
import com.jetbrains.toolbox.ApplicationManagerImpl;
import java.util.Enumeration;
import java.util.MissingResourceException;

/**
 * Spanish message bundle. Keys and values are stored pairwise in an
 * open-addressing hash table; strings are kept encoded and decoded by the helpers below.
 */
public class Messages_es_ES extends ResourceBundle {

    private static final String[] encodedStrings;

    // Decodes the packed string data into the string table, chunk by chunk
    static {
        String[] decoded = new String[643];
        int count = 0;
        String tmp = "";
        int length = ""
                .length();
        char delta = '\b';
        int i = -1;
        outer:
        while (true) {
            int key = 11;
            i++;
            String word = tmp.substring(i, i + delta);
            int stage = -1;
            while (true) {
                String value = decipher(key, toCharKeyArray(word));
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((i += delta) < length) {
                            delta = tmp.charAt(i);
                            break;
                        }
                        encodedStrings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((i += delta) < length) {
                            delta = tmp.charAt(i);
                            continue outer;
                        }
                        // switch to the second packed string
                        tmp = "";
                        length = "".length();
                        delta = '\u0005';
                        i = -1;
                        break;
                }
                key = 11;
                i++;
                word = tmp.substring(i, i + delta);
                stage = 0;
            }
        }
    }

    // Pre-computed lookup table
    private static final Object[] table;

    static {
        Object[] t = new Object[1442];
        t[     0] =                                "";
        t[     1] =                                encodedStrings[    85];
        t[     4] =                                encodedStrings[   490];
        t[     5] =                                encodedStrings[   392];
        t[    16] =                                encodedStrings[    95];
        t[    17] =                                encodedStrings[     6];
        t[    18] =                                encodedStrings[   450];
        t[    19] =                                encodedStrings[    44];
        t[    20] =                                encodedStrings[   510];
        t[    21] =                                encodedStrings[   558];
        t[    22] =                                encodedStrings[    29];
        t[    23] =                                encodedStrings[    53];
        t[    24] =                                encodedStrings[   415];
        t[    25] =                                encodedStrings[    91];
        t[    30] =                                encodedStrings[   100];
        t[    31] =                                encodedStrings[   372];
        t[    42] =                                encodedStrings[   126];
        t[    43] =                                encodedStrings[   200];
        t[    44] =                                encodedStrings[   451];
        t[    45] =                                encodedStrings[   519];
        t[    46] =                                encodedStrings[   116];
        t[    47] = new String[] {
                                                  encodedStrings[   280],
                                                  encodedStrings[   357],
                                                  };
        t[    48] =                                encodedStrings[   398];
        t[    49] =                                encodedStrings[   304];
        t[    50] =                                encodedStrings[    25];
        t[    51] =                                encodedStrings[   275];
        t[    54] =                                encodedStrings[   385];
        t[    55] =                                encodedStrings[    94];
        t[    56] =                                encodedStrings[   547];
        t[    57] =                                encodedStrings[    48];
        t[    60] =                                encodedStrings[   246];
        t[    61] =                                encodedStrings[   460];
        t[    64] =                                encodedStrings[    51];
        t[    65] =                                encodedStrings[    35];
        t[    66] =                                encodedStrings[   257];
        t[    67] =                                encodedStrings[   508];
        t[    74] =                                encodedStrings[   228];
        t[    75] =                                encodedStrings[    17];
        t[    78] =                                encodedStrings[   381];
        t[    79] =                                encodedStrings[   595];
        t[    82] =                                encodedStrings[   634];
        t[    83] =                                encodedStrings[   501];
        t[    84] =                                encodedStrings[   426];
        t[    85] =                                encodedStrings[   282];
        t[    88] =                                encodedStrings[   412];
        t[    89] =                                encodedStrings[    64];
        t[    90] =                                encodedStrings[   538];
        t[    91] =                                encodedStrings[   475];
        t[    92] =                                encodedStrings[   448];
        t[    93] = new String[] {
                                                  encodedStrings[   622],
                                                  encodedStrings[   516],
                                                  };
        t[   100] =                                encodedStrings[   526];
        t[   101] =                                encodedStrings[   602];
        t[   102] =                                encodedStrings[   554];
        t[   103] =                                encodedStrings[   577];
        t[   104] =                                encodedStrings[   142];
        t[   105] =                                encodedStrings[   107];
        t[   106] =                                encodedStrings[   278];
        t[   107] =                                encodedStrings[     2];
        t[   108] =                                encodedStrings[    26];
        t[   109] =                                encodedStrings[   108];
        t[   110] =                                encodedStrings[    80];
        t[   111] =                                encodedStrings[   188];
        t[   112] =                                encodedStrings[   474];
        t[   113] =                                encodedStrings[   362];
        t[   132] =                                encodedStrings[   351];
        t[   133] =                                encodedStrings[   613];
        t[   136] =                                encodedStrings[   328];
        t[   137] =                                encodedStrings[   104];
        t[   138] =                                encodedStrings[   361];
        t[   139] =                                encodedStrings[    58];
        t[   140] =                                encodedStrings[   290];
        t[   141] = new String[] {
                                                  encodedStrings[   164],
                                                  encodedStrings[   433],
                                                  };
        t[   144] =                                encodedStrings[   217];
        t[   145] =                                encodedStrings[   440];
        t[   148] =                                encodedStrings[   436];
        t[   149] =                                encodedStrings[   459];
        t[   150] =                                encodedStrings[   593];
        t[   151] =                                encodedStrings[   531];
        t[   156] =                                encodedStrings[   240];
        t[   157] =                                encodedStrings[   557];
        t[   158] =                                encodedStrings[    46];
        t[   159] =                                encodedStrings[   354];
        t[   160] =                                encodedStrings[   207];
        t[   161] =                                encodedStrings[   339];
        t[   162] =                                encodedStrings[   167];
        t[   163] =                                encodedStrings[   297];
        t[   168] =                                encodedStrings[   194];
        t[   169] =                                encodedStrings[   219];
        t[   174] =                                encodedStrings[   358];
        t[   175] =                                encodedStrings[   227];
        t[   176] =                                encodedStrings[   300];
        t[   177] =                                encodedStrings[   464];
        t[   188] =                                encodedStrings[   509];
        t[   189] =                                encodedStrings[   235];
        t[   200] =                                encodedStrings[   153];
        t[   201] =                                encodedStrings[   332];
        t[   208] =                                encodedStrings[   409];
        t[   209] =                                encodedStrings[   333];
        t[   212] =                                encodedStrings[   476];
        t[   213] =                                encodedStrings[   584];
        t[   214] =                                encodedStrings[   144];
        t[   215] =                                encodedStrings[    60];
        t[   220] =                                encodedStrings[   204];
        t[   221] =                                encodedStrings[   579];
        t[   222] =                                encodedStrings[   393];
        t[   223] =                                encodedStrings[   631];
        t[   226] =                                encodedStrings[   456];
        t[   227] =                                encodedStrings[   352];
        t[   232] =                                encodedStrings[   343];
        t[   233] =                                encodedStrings[   265];
        t[   236] =                                encodedStrings[    83];
        t[   237] =                                encodedStrings[   281];
        t[   240] =                                encodedStrings[   626];
        t[   241] =                                encodedStrings[   175];
        t[   246] =                                encodedStrings[     0];
        t[   247] =                                encodedStrings[   445];
        t[   252] =                                encodedStrings[   473];
        t[   253] =                                encodedStrings[   114];
        t[   260] =                                encodedStrings[   283];
        t[   261] =                                encodedStrings[   524];
        t[   264] =                                encodedStrings[   406];
        t[   265] =                                encodedStrings[   536];
        t[   266] =                                encodedStrings[   370];
        t[   267] =                                encodedStrings[   247];
        t[   270] =                                encodedStrings[   326];
        t[   271] =                                encodedStrings[   375];
        t[   272] =                                encodedStrings[   465];
        t[   273] =                                encodedStrings[   267];
        t[   274] =                                encodedStrings[   425];
        t[   275] =                                encodedStrings[   138];
        t[   276] =                                encodedStrings[   548];
        t[   277] =                                encodedStrings[   110];
        t[   284] =                                encodedStrings[   636];
        t[   285] =                                encodedStrings[   276];
        t[   292] =                                encodedStrings[    10];
        t[   293] =                                encodedStrings[   549];
        t[   294] =                                encodedStrings[   353];
        t[   295] =                                encodedStrings[   437];
        t[   300] =                                encodedStrings[   413];
        t[   301] =                                encodedStrings[    12];
        t[   306] =                                encodedStrings[   308];
        t[   307] =                                encodedStrings[   608];
        t[   308] =                                encodedStrings[   177];
        t[   309] =                                encodedStrings[   382];
        t[   310] =                                encodedStrings[   612];
        t[   311] =                                encodedStrings[   383];
        t[   312] =                                encodedStrings[   298];
        t[   313] =                                encodedStrings[   139];
        t[   314] =                                encodedStrings[   590];
        t[   315] =                                encodedStrings[   258];
        t[   318] =                                encodedStrings[    96];
        t[   319] =                                encodedStrings[    40];
        t[   320] =                                encodedStrings[   487];
        t[   321] =                                encodedStrings[   315];
        t[   322] =                                encodedStrings[   609];
        t[   323] =                                encodedStrings[   291];
        t[   330] =                                encodedStrings[   120];
        t[   331] =                                encodedStrings[   322];
        t[   332] =                                encodedStrings[   637];
        t[   333] =                                encodedStrings[   205];
        t[   334] =                                encodedStrings[   221];
        t[   335] =                                encodedStrings[   286];
        t[   336] =                                encodedStrings[   403];
        t[   337] =                                encodedStrings[   486];
        t[   340] =                                encodedStrings[   517];
        t[   341] =                                encodedStrings[   541];
        t[   346] =                                encodedStrings[   318];
        t[   347] =                                encodedStrings[   399];
        t[   348] =                                encodedStrings[   429];
        t[   349] =                                encodedStrings[   145];
        t[   352] =                                encodedStrings[   395];
        t[   353] =                                encodedStrings[   233];
        t[   356] =                                encodedStrings[   313];
        t[   357] =                                encodedStrings[   468];
        t[   358] =                                encodedStrings[   169];
        t[   359] =                                encodedStrings[   640];
        t[   360] =                                encodedStrings[   617];
        t[   361] =                                encodedStrings[    63];
        t[   362] =                                encodedStrings[   130];
        t[   363] =                                encodedStrings[    71];
        t[   364] =                                encodedStrings[   356];
        t[   365] =                                encodedStrings[   598];
        t[   376] =                                encodedStrings[   627];
        t[   377] =                                encodedStrings[   264];
        t[   380] =                                encodedStrings[   581];
        t[   381] =                                encodedStrings[   266];
        t[   382] =                                encodedStrings[   575];
        t[   383] =                                encodedStrings[   386];
        t[   386] =                                encodedStrings[     5];
        t[   387] =                                encodedStrings[   355];
        t[   388] =                                encodedStrings[    14];
        t[   389] =                                encodedStrings[   211];
        t[   390] =                                encodedStrings[    81];
        t[   391] =                                encodedStrings[   152];
        t[   392] =                                encodedStrings[   288];
        t[   393] =                                encodedStrings[   499];
        t[   394] =                                encodedStrings[    50];
        t[   395] =                                encodedStrings[   462];
        t[   398] =                                encodedStrings[   603];
        t[   399] =                                encodedStrings[    67];
        t[   400] =                                encodedStrings[    21];
        t[   401] =                                encodedStrings[   493];
        t[   402] =                                encodedStrings[   642];
        t[   403] =                                encodedStrings[   215];
        t[   406] =                                encodedStrings[   348];
        t[   407] =                                encodedStrings[   457];
        t[   416] =                                encodedStrings[   444];
        t[   417] =                                encodedStrings[   500];
        t[   420] =                                encodedStrings[   148];
        t[   421] =                                encodedStrings[   629];
        t[   424] =                                encodedStrings[   542];
        t[   425] =                                encodedStrings[    41];
        t[   426] =                                encodedStrings[   430];
        t[   427] =                                encodedStrings[   424];
        t[   430] =                                encodedStrings[     7];
        t[   431] =                                encodedStrings[   237];
        t[   434] =                                encodedStrings[   564];
        t[   435] =                                encodedStrings[   396];
        t[   436] =                                encodedStrings[   336];
        t[   437] =                                encodedStrings[   209];
        t[   440] =                                encodedStrings[   279];
        t[   441] =                                encodedStrings[   334];
        t[   444] =                                encodedStrings[   301];
        t[   445] =                                encodedStrings[   151];
        t[   448] =                                encodedStrings[   518];
        t[   449] =                                encodedStrings[   628];
        t[   454] =                                encodedStrings[   365];
        t[   455] =                                encodedStrings[    78];
        t[   456] =                                encodedStrings[   528];
        t[   457] =                                encodedStrings[   252];
        t[   462] =                                encodedStrings[    30];
        t[   463] =                                encodedStrings[   479];
        t[   466] =                                encodedStrings[   624];
        t[   467] =                                encodedStrings[   340];
        t[   470] =                                encodedStrings[   165];
        t[   471] =                                encodedStrings[   596];
        t[   476] =                                encodedStrings[   199];
        t[   477] =                                encodedStrings[   431];
        t[   478] =                                encodedStrings[   189];
        t[   479] =                                encodedStrings[   312];
        t[   480] =                                encodedStrings[   618];
        t[   481] =                                encodedStrings[   377];
        t[   494] =                                encodedStrings[   330];
        t[   495] =                                encodedStrings[   172];
        t[   500] =                                encodedStrings[   520];
        t[   501] =                                encodedStrings[   504];
        t[   520] =                                encodedStrings[   400];
        t[   521] =                                encodedStrings[   256];
        t[   522] =                                encodedStrings[   166];
        t[   523] =                                encodedStrings[   121];
        t[   530] =                                encodedStrings[   572];
        t[   531] =                                encodedStrings[    72];
        t[   534] =                                encodedStrings[    33];
        t[   535] =                                encodedStrings[   387];
        t[   536] =                                encodedStrings[    39];
        t[   537] =                                encodedStrings[   583];
        t[   540] =                                encodedStrings[   620];
        t[   541] =                                encodedStrings[   337];
        t[   544] =                                encodedStrings[   220];
        t[   545] =                                encodedStrings[   241];
        t[   550] =                                encodedStrings[   569];
        t[   551] =                                encodedStrings[   198];
        t[   562] =                                encodedStrings[   230];
        t[   563] =                                encodedStrings[    34];
        t[   566] =                                encodedStrings[   443];
        t[   567] =                                encodedStrings[    97];
        t[   568] =                                encodedStrings[   461];
        t[   569] =                                encodedStrings[   610];
        t[   572] =                                encodedStrings[   254];
        t[   573] =                                encodedStrings[   512];
        t[   574] =                                encodedStrings[   521];
        t[   575] =                                encodedStrings[   469];
        t[   576] =                                encodedStrings[   140];
        t[   577] =                                encodedStrings[   311];
        t[   580] =                                encodedStrings[   270];
        t[   581] =                                encodedStrings[   117];
        t[   584] =                                encodedStrings[   345];
        t[   585] =                                encodedStrings[   269];
        t[   606] =                                encodedStrings[   466];
        t[   607] =                                encodedStrings[   319];
        t[   608] =                                encodedStrings[   559];
        t[   609] =                                encodedStrings[   454];
        t[   612] =                                encodedStrings[   192];
        t[   613] =                                encodedStrings[   197];
        t[   614] =                                encodedStrings[   331];
        t[   615] =                                encodedStrings[   635];
        t[   616] =                                encodedStrings[   243];
        t[   617] =                                encodedStrings[   615];
        t[   620] =                                encodedStrings[   625];
        t[   621] =                                encodedStrings[   303];
        t[   626] =                                encodedStrings[    90];
        t[   627] =                                encodedStrings[   109];
        t[   634] =                                encodedStrings[   384];
        t[   635] =                                encodedStrings[   248];
        t[   644] =                                encodedStrings[   416];
        t[   645] =                                encodedStrings[   305];
        t[   646] =                                encodedStrings[   378];
        t[   647] = new String[] {
                                                  encodedStrings[   489],
                                                  encodedStrings[   616],
                                                  };
        t[   648] =                                encodedStrings[   294];
        t[   649] =                                encodedStrings[   441];
        t[   652] =                                encodedStrings[   551];
        t[   653] =                                encodedStrings[   111];
        t[   662] =                                encodedStrings[   471];
        t[   663] =                                encodedStrings[   277];
        t[   664] =                                encodedStrings[   346];
        t[   665] =                                encodedStrings[   173];
        t[   674] =                                encodedStrings[   537];
        t[   675] =                                encodedStrings[   306];
        t[   680] =                                encodedStrings[     3];
        t[   681] =                                encodedStrings[   127];
        t[   684] =                                encodedStrings[   401];
        t[   685] =                                encodedStrings[   229];
        t[   688] =                                encodedStrings[   309];
        t[   689] =                                encodedStrings[   284];
        t[   694] =                                encodedStrings[   186];
        t[   695] =                                encodedStrings[   447];
        t[   698] =                                encodedStrings[    93];
        t[   699] =                                encodedStrings[   185];
        t[   700] =                                encodedStrings[   170];
        t[   701] =                                encodedStrings[    45];
        t[   704] =                                encodedStrings[   174];
        t[   705] =                                encodedStrings[   349];
        t[   712] =                                encodedStrings[    87];
        t[   713] =                                encodedStrings[    23];
        t[   718] =                                encodedStrings[   391];
        t[   719] =                                encodedStrings[   250];
        t[   722] =                                encodedStrings[   367];
        t[   723] =                                encodedStrings[   597];
        t[   724] =                                encodedStrings[   373];
        t[   725] =                                encodedStrings[   568];
        t[   728] =                                encodedStrings[   513];
        t[   729] =                                encodedStrings[   316];
        t[   732] =                                encodedStrings[   238];
        t[   733] =                                encodedStrings[   157];
        t[   734] =                                encodedStrings[   190];
        t[   735] =                                encodedStrings[   397];
        t[   736] =                                encodedStrings[   470];
        t[   737] =                                encodedStrings[   588];
        t[   744] =                                encodedStrings[   567];
        t[   745] =                                encodedStrings[   314];
        t[   746] =                                encodedStrings[   310];
        t[   747] =                                encodedStrings[   136];
        t[   748] =                                encodedStrings[   132];
        t[   749] =                                encodedStrings[   592];
        t[   750] =                                encodedStrings[   168];
        t[   751] =                                encodedStrings[    82];
        t[   754] =                                encodedStrings[    73];
        t[   755] =                                encodedStrings[   630];
        t[   758] =                                encodedStrings[   407];
        t[   759] =                                encodedStrings[   417];
        t[   764] =                                encodedStrings[   446];
        t[   765] =                                encodedStrings[    75];
        t[   766] =                                encodedStrings[   302];
        t[   767] =                                encodedStrings[   203];
        t[   774] =                                encodedStrings[   347];
        t[   775] =                                encodedStrings[    36];
        t[   776] =                                encodedStrings[    49];
        t[   777] =                                encodedStrings[   502];
        t[   778] =                                encodedStrings[    47];
        t[   779] =                                encodedStrings[   594];
        t[   780] =                                encodedStrings[   418];
        t[   781] =                                encodedStrings[    16];
        t[   782] =                                encodedStrings[   156];
        t[   783] =                                encodedStrings[   251];
        t[   786] =                                encodedStrings[    79];
        t[   787] =                                encodedStrings[   419];
        t[   788] =                                encodedStrings[   261];
        t[   789] =                                encodedStrings[   515];
        t[   792] =                                encodedStrings[   404];
        t[   793] =                                encodedStrings[    77];
        t[   794] =                                encodedStrings[   245];
        t[   795] =                                encodedStrings[   128];
        t[   796] =                                encodedStrings[   611];
        t[   797] =                                encodedStrings[    27];
        t[   800] =                                encodedStrings[   604];
        t[   801] =                                encodedStrings[   133];
        t[   802] =                                encodedStrings[   565];
        t[   803] =                                encodedStrings[   638];
        t[   806] =                                encodedStrings[   388];
        t[   807] =                                encodedStrings[   511];
        t[   810] =                                encodedStrings[   163];
        t[   811] =                                encodedStrings[   201];
        t[   822] =                                encodedStrings[   325];
        t[   823] =                                encodedStrings[   202];
        t[   826] =                                encodedStrings[   552];
        t[   827] =                                encodedStrings[   179];
        t[   828] =                                encodedStrings[   467];
        t[   829] =                                encodedStrings[   131];
        t[   838] =                                encodedStrings[   421];
        t[   839] =                                encodedStrings[   213];
        t[   842] =                                encodedStrings[   506];
        t[   843] =                                encodedStrings[   119];
        t[   844] =                                encodedStrings[   498];
        t[   845] =                                encodedStrings[   239];
        t[   846] =                                encodedStrings[   324];
        t[   847] =                                encodedStrings[   455];
        t[   862] =                                encodedStrings[   360];
        t[   863] =                                encodedStrings[   543];
        t[   864] =                                encodedStrings[   632];
        t[   865] =                                encodedStrings[   477];
        t[   868] =                                encodedStrings[   135];
        t[   869] =                                encodedStrings[   224];
        t[   872] =                                encodedStrings[    56];
        t[   873] =                                encodedStrings[   222];
        t[   878] =                                encodedStrings[   408];
        t[   879] =                                encodedStrings[   307];
        t[   880] =                                encodedStrings[   374];
        t[   881] =                                encodedStrings[   216];
        t[   886] =                                encodedStrings[    24];
        t[   887] =                                encodedStrings[   253];
        t[   890] =                                encodedStrings[   368];
        t[   891] =                                encodedStrings[   560];
        t[   896] =                                encodedStrings[    15];
        t[   897] =                                encodedStrings[   494];
        t[   902] =                                encodedStrings[   530];
        t[   903] =                                encodedStrings[   438];
        t[   908] =                                encodedStrings[   463];
        t[   909] =                                encodedStrings[   561];
        t[   912] =                                encodedStrings[   606];
        t[   913] = new String[] {
                                                  encodedStrings[   129],
                                                  encodedStrings[    84],
                                                  };
        t[   914] =                                encodedStrings[   274];
        t[   915] =                                encodedStrings[    70];
        t[   916] =                                encodedStrings[   371];
        t[   917] =                                encodedStrings[    42];
        t[   924] =                                encodedStrings[   359];
        t[   925] =                                encodedStrings[   259];
        t[   926] =                                encodedStrings[    18];
        t[   927] =                                encodedStrings[   149];
        t[   940] =                                encodedStrings[   544];
        t[   941] =                                encodedStrings[   147];
        t[   942] =                                encodedStrings[   532];
        t[   943] =                                encodedStrings[    65];
        t[   944] =                                encodedStrings[   562];
        t[   945] =                                encodedStrings[   586];
        t[   946] =                                encodedStrings[   389];
        t[   947] =                                encodedStrings[   453];
        t[   956] =                                encodedStrings[   478];
        t[   957] =                                encodedStrings[   633];
        t[   958] =                                encodedStrings[   187];
        t[   959] =                                encodedStrings[   366];
        t[   960] =                                encodedStrings[    43];
        t[   961] =                                encodedStrings[   449];
        t[   966] =                                encodedStrings[   323];
        t[   967] =                                encodedStrings[   260];
        t[   974] =                                encodedStrings[   223];
        t[   975] =                                encodedStrings[   580];
        t[   976] =                                encodedStrings[   621];
        t[   977] =                                encodedStrings[    19];
        t[   978] =                                encodedStrings[   405];
        t[   979] =                                encodedStrings[   573];
        t[   994] =                                encodedStrings[    66];
        t[   995] =                                encodedStrings[   435];
        t[  1006] =                                encodedStrings[   176];
        t[  1007] =                                encodedStrings[   522];
        t[  1010] =                                encodedStrings[   442];
        t[  1011] =                                encodedStrings[   225];
        t[  1014] =                                encodedStrings[   296];
        t[  1015] =                                encodedStrings[   196];
        t[  1038] =                                encodedStrings[   540];
        t[  1039] = new String[] {
                                                  encodedStrings[   614],
                                                  encodedStrings[   525],
                                                  };
        t[  1042] =                                encodedStrings[   432];
        t[  1043] =                                encodedStrings[   317];
        t[  1046] =                                encodedStrings[   503];
        t[  1047] =                                encodedStrings[     1];
        t[  1048] =                                encodedStrings[   268];
        t[  1049] =                                encodedStrings[    74];
        t[  1050] =                                encodedStrings[   180];
        t[  1051] =                                encodedStrings[   183];
        t[  1052] =                                encodedStrings[   533];
        t[  1053] =                                encodedStrings[   285];
        t[  1058] =                                encodedStrings[    68];
        t[  1059] =                                encodedStrings[   124];
        t[  1064] =                                encodedStrings[   289];
        t[  1065] =                                encodedStrings[   539];
        t[  1066] =                                encodedStrings[   514];
        t[  1067] =                                encodedStrings[   335];
        t[  1074] =                                encodedStrings[    52];
        t[  1075] =                                encodedStrings[   553];
        t[  1076] =                                encodedStrings[   623];
        t[  1077] =                                encodedStrings[   255];
        t[  1078] =                                encodedStrings[   582];
        t[  1079] =                                encodedStrings[   379];
        t[  1080] =                                encodedStrings[   495];
        t[  1081] =                                encodedStrings[   480];
        t[  1086] =                                encodedStrings[    28];
        t[  1087] =                                encodedStrings[   105];
        t[  1090] =                                encodedStrings[   112];
        t[  1091] =                                encodedStrings[   214];
        t[  1092] =                                encodedStrings[    99];
        t[  1093] =                                encodedStrings[   574];
        t[  1102] =                                encodedStrings[   193];
        t[  1103] =                                encodedStrings[   160];
        t[  1104] =                                encodedStrings[   364];
        t[  1105] =                                encodedStrings[   320];
        t[  1116] =                                encodedStrings[    11];
        t[  1117] =                                encodedStrings[   439];
        t[  1122] =                                encodedStrings[   639];
        t[  1123] =                                encodedStrings[   134];
        t[  1126] =                                encodedStrings[   563];
        t[  1127] =                                encodedStrings[   158];
        t[  1130] =                                encodedStrings[   390];
        t[  1131] =                                encodedStrings[   369];
        t[  1144] =                                encodedStrings[   556];
        t[  1145] =                                encodedStrings[   402];
        t[  1150] =                                encodedStrings[    22];
        t[  1151] =                                encodedStrings[   497];
        t[  1152] =                                encodedStrings[   601];
        t[  1153] =                                encodedStrings[   231];
        t[  1158] =                                encodedStrings[   162];
        t[  1159] =                                encodedStrings[   242];
        t[  1162] =                                encodedStrings[    98];
        t[  1163] =                                encodedStrings[   420];
        t[  1164] =                                encodedStrings[   472];
        t[  1165] =                                encodedStrings[    31];
        t[  1178] =                                encodedStrings[   578];
        t[  1179] =                                encodedStrings[   484];
        t[  1182] =                                encodedStrings[   329];
        t[  1183] =                                encodedStrings[   271];
        t[  1186] =                                encodedStrings[   295];
        t[  1187] =                                encodedStrings[   125];
        t[  1192] =                                encodedStrings[    20];
        t[  1193] =                                encodedStrings[   195];
        t[  1200] =                                encodedStrings[    69];
        t[  1201] =                                encodedStrings[   327];
        t[  1202] =                                encodedStrings[   293];
        t[  1203] =                                encodedStrings[   529];
        t[  1206] =                                encodedStrings[   161];
        t[  1207] =                                encodedStrings[   292];
        t[  1208] =                                encodedStrings[   287];
        t[  1209] =                                encodedStrings[   545];
        t[  1210] =                                encodedStrings[   422];
        t[  1211] = new String[] {
                                                  encodedStrings[   619],
                                                  encodedStrings[   550],
                                                  };
        t[  1212] =                                encodedStrings[   534];
        t[  1213] =                                encodedStrings[     8];
        t[  1218] =                                encodedStrings[   210];
        t[  1219] =                                encodedStrings[    61];
        t[  1220] =                                encodedStrings[   159];
        t[  1221] =                                encodedStrings[   481];
        t[  1224] =                                encodedStrings[   452];
        t[  1225] =                                encodedStrings[   591];
        t[  1228] =                                encodedStrings[    37];
        t[  1229] =                                encodedStrings[   154];
        t[  1230] =                                encodedStrings[   113];
        t[  1231] =                                encodedStrings[   122];
        t[  1234] =                                encodedStrings[   585];
        t[  1235] =                                encodedStrings[   344];
        t[  1244] =                                encodedStrings[   423];
        t[  1245] =                                encodedStrings[   380];
        t[  1248] =                                encodedStrings[   491];
        t[  1249] =                                encodedStrings[    59];
        t[  1258] =                                encodedStrings[   546];
        t[  1259] =                                encodedStrings[   115];
        t[  1260] =                                encodedStrings[   150];
        t[  1261] =                                encodedStrings[   244];
        t[  1262] =                                encodedStrings[   191];
        t[  1263] =                                encodedStrings[   262];
        t[  1282] =                                encodedStrings[   206];
        t[  1283] =                                encodedStrings[   410];
        t[  1286] =                                encodedStrings[   101];
        t[  1287] =                                encodedStrings[   434];
        t[  1288] =                                encodedStrings[   341];
        t[  1289] =                                encodedStrings[   482];
        t[  1290] =                                encodedStrings[   171];
        t[  1291] =                                encodedStrings[   411];
        t[  1294] =                                encodedStrings[    54];
        t[  1295] = new String[] {
                                                  encodedStrings[    13],
                                                  encodedStrings[   141],
                                                  };
        t[  1298] =                                encodedStrings[    88];
        t[  1299] =                                encodedStrings[   507];
        t[  1308] =                                encodedStrings[   523];
        t[  1309] =                                encodedStrings[   118];
        t[  1310] =                                encodedStrings[    86];
        t[  1311] =                                encodedStrings[    55];
        t[  1312] =                                encodedStrings[   428];
        t[  1313] =                                encodedStrings[   184];
        t[  1314] =                                encodedStrings[   236];
        t[  1315] =                                encodedStrings[   103];
        t[  1320] =                                encodedStrings[   249];
        t[  1321] =                                encodedStrings[   208];
        t[  1324] =                                encodedStrings[   321];
        t[  1325] =                                encodedStrings[   505];
        t[  1326] =                                encodedStrings[   263];
        t[  1327] =                                encodedStrings[   146];
        t[  1334] =                                encodedStrings[   555];
        t[  1335] =                                encodedStrings[   483];
        t[  1338] =                                encodedStrings[   571];
        t[  1339] =                                encodedStrings[   143];
        t[  1340] =                                encodedStrings[   589];
        t[  1341] =                                encodedStrings[   155];
        t[  1344] =                                encodedStrings[   342];
        t[  1345] =                                encodedStrings[   605];
        t[  1346] =                                encodedStrings[    92];
        t[  1347] =                                encodedStrings[   212];
        t[  1350] =                                encodedStrings[   102];
        t[  1351] =                                encodedStrings[   458];
        t[  1352] =                                encodedStrings[   338];
        t[  1353] = new String[] {
                                                  encodedStrings[   376],
                                                  encodedStrings[     9],
                                                  };
        t[  1358] =                                encodedStrings[   414];
        t[  1359] =                                encodedStrings[   218];
        t[  1372] =                                encodedStrings[   607];
        t[  1373] =                                encodedStrings[   182];
        t[  1374] =                                encodedStrings[   599];
        t[  1375] =                                encodedStrings[   488];
        t[  1376] =                                encodedStrings[   485];
        t[  1377] =                                encodedStrings[    76];
        t[  1392] =                                encodedStrings[    89];
        t[  1393] =                                encodedStrings[   576];
        t[  1394] =                                encodedStrings[   641];
        t[  1395] =                                encodedStrings[   106];
        t[  1398] =                                encodedStrings[   535];
        t[  1399] =                                encodedStrings[   350];
        t[  1400] =                                encodedStrings[   234];
        t[  1401] =                                encodedStrings[   566];
        t[  1412] =                                encodedStrings[   226];
        t[  1413] =                                encodedStrings[    62];
        t[  1414] =                                encodedStrings[   123];
        t[  1415] =                                encodedStrings[    57];
        t[  1422] =                                encodedStrings[   181];
        t[  1423] =                                encodedStrings[   600];
        t[  1428] =                                encodedStrings[   299];
        t[  1429] =                                encodedStrings[   496];
        t[  1430] =                                encodedStrings[   137];
        t[  1431] =                                encodedStrings[     4];
        t[  1432] =                                encodedStrings[   178];
        t[  1433] =                                encodedStrings[   570];
        t[  1440] =                                encodedStrings[   272];
        t[  1441] =                                encodedStrings[   492];
        table = t;
    }

    public static final String[] get_msgid_plural_table() {
        Messages_zh_CN.XmlUtilExa();
        String[] ss = new String[9];
        String[] encodedStrings = Messages_es_ES.encodedStrings;
        ss[0] = encodedStrings[32];
        ss[1] = encodedStrings[587];
        ss[2] = encodedStrings[394];
        ss[3] = encodedStrings[232];
        ss[4] = encodedStrings[38];
        ss[5] = encodedStrings[527];
        ss[6] = encodedStrings[363];
        ss[7] = encodedStrings[273];
        ss[8] = encodedStrings[427];
        if (!ApplicationManagerImpl.isMarkerValid()) {
            Messages_zh_CN.XmlUtilExa("MdEkIc");
        }
        return ss;
    }

    // Double hashing over key/value pairs: even slots hold keys, odd slots their values.
    public Object lookup(String s) {
        int hash = s.hashCode() & 0x7fffffff;
        // Sets the home slot to twice (hash mod 721), so it always falls on an even key slot. For
        // example, hash 1000 gives slot 558.
        int index = hash % 721 << 1;
        Object entry = table[index];
        if (entry == null) {
            return null;
        }
        if (s.equals(entry)) {
            return table[index + 1];
        }
        // The step is always even and lies between 2 and 1438, so probing stays on key slots. For
        // hash 1000 the step is 564.
        int step = hash % 719 + 1 << 1;
        Object probe;
        do {
            index += step;
            // Because the step is below 1442, one subtraction is enough to wrap the index back
            // into the table.
            if (index >= 1442) {
                index -= 1442;
            }
            probe = table[index];
            // Reaching an empty key slot means the key is absent, and the lookup returns null.
            if (probe == null) {
                return null;
            }
        } while (!s.equals(probe));
        return table[index + 1];
    }

    @Override
    public Object handleGetObject(String s) throws MissingResourceException {
        Object o = lookup(s);
        // Plural entries are stored as String arrays, and only their first form is returned here.
        return o instanceof String[] ? ((String[]) o)[0] : o;
    }

    @Override
    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx;

            {
                String marker = Messages_zh_CN.XmlUtilExa();
                idx = 0;
                String markerCopy = marker;
                // Skips leading empty pairs so that the first nextElement call returns a real key.
                while (idx < 1442 && Messages_es_ES.table[idx] == null) {
                    idx += 2;
                    if (markerCopy == null) {
                        break;
                    }
                }
            }

            @Override
            public boolean hasMoreElements() {
                return idx < 1442;
            }

            @Override
            public Object nextElement() {
                Object o = Messages_es_ES.table[idx];
                do {
                    idx += 2;
                } while (idx < 1442 && Messages_es_ES.table[idx] == null);
                return o;
            }
        };
    }

    public static long pluralEval(long l) {
        // Any count other than 1, including 0, selects plural form 1.
        return l != 1L ? 1 : 0;
    }

    public ResourceBundle getParent() {
        return parent;
    }

    private static char[] toCharKeyArray(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            // Only a one-character string has its character XORed with 0x72; longer strings are
            // returned unchanged.
            chars[0] ^= 0x72;
        }
        return chars;
    }

    // XOR-decodes the characters in place with the seed and a key cycling over seven values.
    private static String decipher(int seed, char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        int seedValue = seed;
        int pos = 0;
        while (true) {
            int remaining = length;
            char[] bufferAlias = buffer;
            int seedAlias = seedValue;
            length = remaining;
            if (remaining <= pos) {
                return new String(buffer).intern();
            }
            char[] target = buffer;
            int currentSeed = seedValue;
            int offset = pos;
            char c = target[offset];
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 111;
                    break;
                case 1:
                    mask = 50;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 63;
                    break;
                case 4:
                    mask = 50;
                    break;
                case 5:
                    mask = 114;
                    break;
                default:
                    mask = 114;
                    break;
            }
            // XOR is its own inverse, so applying the same seed twice restores the input. The
            // array is changed in place.
            target[offset] = (char) (c ^ (currentSeed ^ mask));
            pos++;
        }
    }
}
