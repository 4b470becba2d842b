package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.demo.ToolboxWindow
import org.xnap.commons.i18n.I18nFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

// Messages_ru is the one bundle that loads: the others' encoded tables ship empty (hidden strings).
class MessagesTest {
    @Test
    fun `choosing Russian in the settings loads the Russian bundle`() {
        // the window's call for the language in the settings
        val i18n = I18nFactory.getI18n(ToolboxWindow::class.java, UILanguage.RU.locale)
        assertIs<Messages_ru>(i18n.resources)
        // its key table is empty, so a text stays its msgid, plurals through the base bundle too
        assertEquals("Tools", i18n.tr("Tools"))
        assertEquals("{0} tools", i18n.trn("{0} tool", "{0} tools", 5))
        assertEquals("{0} tool", i18n.trn("{0} tool", "{0} tools", 1))
    }

    @Test
    fun `Russian plural forms`() {
        val forms = listOf(1L, 3L, 5L, 11L, 12L, 21L, 24L, 100L).map { Messages_ru.pluralEval(it) }
        assertEquals(listOf(0L, 1L, 2L, 2L, 2L, 0L, 1L, 2L), forms)
    }
}
