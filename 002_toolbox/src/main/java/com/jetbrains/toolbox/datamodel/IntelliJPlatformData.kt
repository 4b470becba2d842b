package com.jetbrains.toolbox.datamodel

const val idea_config_path_property = ""
const val idea_system_path_property = ""
const val idea_plugins_path_property = ""
const val idea_log_path_property = ""
