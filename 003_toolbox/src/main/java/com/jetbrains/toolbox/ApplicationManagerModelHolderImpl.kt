package com.jetbrains.toolbox

class ApplicationManagerModelHolderImpl : ApplicationManagerModelHolder {
    // read and set as a property by the application manager; getModel()/setModel() are the same value
    @get:JvmName("currentModel")
    @set:JvmName("currentModel")
    var model: ApplicationManagerModel = ApplicationManagerModel(emptyList(), emptyList())

    override fun getModel(): ApplicationManagerModel {
        return model
    }

    fun setModel(model: ApplicationManagerModel) {
        this.model = model
    }
}
