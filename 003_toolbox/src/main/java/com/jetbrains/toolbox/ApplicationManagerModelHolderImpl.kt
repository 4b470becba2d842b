package com.jetbrains.toolbox

class ApplicationManagerModelHolderImpl : ApplicationManagerModelHolder {
    private var model: ApplicationManagerModel = ApplicationManagerModel(emptyList(), emptyList())

    override fun getModel(): ApplicationManagerModel {
        return model
    }

    fun setModel(model: ApplicationManagerModel) {
        this.model = model
    }
}
