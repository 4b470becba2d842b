package com.jetbrains.toolbox

/** The user's acceptance of the licence agreement; declining ends the program. */
interface EndUserAgreementManager {
    var accepted: Boolean
}
