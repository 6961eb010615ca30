/*
 * Tests ViewModelLookup over a ViewModelStore: a model is made once per key and then reused, a
 * keyed factory sees the key and attaches each new model, a model of another class under the same
 * key is replaced, and an anonymous class is refused.
 */
package com.weltania.file

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class ViewModelLookupTest {

    class Model : ViewModel()
    class Other : ViewModel()

    @Test
    fun keyedFactoryCreatesOnceThenTheStoredModelIsReusedAndAttached() {
        val keys = mutableListOf<String>()
        val attached = mutableListOf<ViewModel>()
        val factory = object : ViewModelLookup.KeyedFactory() {
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>): T {
                keys += key
                return modelClass.getDeclaredConstructor().newInstance()
            }

            override fun attach(viewModel: ViewModel) {
                attached += viewModel
            }
        }
        val lookup = ViewModelLookup(ViewModelStore(), factory)

        val model = lookup.get(Model::class.java)

        assertSame(model, lookup.get(Model::class.java))
        /**
         * get(Class) uses the default key prefix plus the canonical name, here ending in
         * ViewModelLookupTest.Model; a single entry proves the second get created nothing.
         */
        assertEquals(listOf("androidx.lifecycle.ViewModelProvider.DefaultKey:" + Model::class.java.canonicalName), keys)
        /**
         * attach ran once, for the model that was created.
         */
        assertEquals(listOf<ViewModel>(model), attached)
    }

    @Test
    fun factoryReplacesAModelOfAnotherTypeUnderTheKey() {
        val store = ViewModelStore()
        val lookup = ViewModelLookup(store, object : ViewModelLookup.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>) = modelClass.getDeclaredConstructor().newInstance()
        })
        val other = lookup.get("key", Other::class.java)

        val model = lookup.get("key", Model::class.java)

        assertNotSame(other, model)
        assertSame(model, store.get("key"))
    }

    @Test
    fun anonymousClassesAreRefused() {
        val lookup = ViewModelLookup(ViewModelStore(), object : ViewModelLookup.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>) = throw AssertionError()
        })

        // An anonymous class has a null canonical name, so no default key can be built; the
        // factory, which would throw AssertionError, is not reached.
        assertThrows(IllegalArgumentException::class.java) { lookup.get(object : ViewModel() {}.javaClass) }
    }
}
