package com.weltania.file;

/**
 * Returns the ViewModel stored under a key, creating and storing it through the factory when missing.
 */
public class ViewModelLookup {
  public final Factory factory;
  public final ViewModelStore store;

  public ViewModelLookup(ViewModelStore store, Factory factory) {
    this.factory = factory;
    this.store = store;
  }

  /**
   * Keys by canonical name, so two classes with the same simple name in different packages never
   * share an entry.
   */
  public <T extends ViewModel> T get(Class<T> modelClass) {
    String canonicalName = modelClass.getCanonicalName();
    // Local and anonymous classes have no canonical name, so they cannot form a stable key.
    if (canonicalName == null) {
      throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
    }
    return get("androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName, modelClass);
  }

  public <T extends ViewModel> T get(String key, Class<T> modelClass) {
    ViewModel viewModel = store.get(key);
    // False for a missing entry (null) or one of another type; either way a new instance replaces
    // what is stored under the key.
    if (modelClass.isInstance(viewModel)) {
      // Only reused instances are passed to attach; newly created ones are not.
      if (factory instanceof ViewModelHolder) {
        ((ViewModelHolder) factory).attach(viewModel);
      }
      return (T) viewModel;
    }
    // Must be checked first: KeyedFactory's one-argument create always throws.
    if (factory instanceof KeyedFactory) {
      viewModel = ((KeyedFactory) factory).create(key, modelClass);
    } else {
      viewModel = factory.create(modelClass);
    }
    store.put(key, viewModel);
    return (T) viewModel;
  }

  public interface Factory {
    /**
     * Creates a new instance of the given {@code Class}.
     *
     * @param modelClass a {@code Class} whose instance is requested
     * @param <T>        The type parameter for the ViewModel.
     * @return a newly created ViewModel
     */
    <T extends ViewModel> T create(Class<T> modelClass);
  }

  public abstract static class KeyedFactory extends ViewModelHolder implements Factory {
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
      throw new UnsupportedOperationException(
          "create(String, Class<?>) must be called on implementaions of KeyedFactory");
    }

    public abstract <T extends ViewModel> T create(String key, Class<T> modelClass);

  }

  public static class ViewModelHolder {
    public void attach(ViewModel viewModel) {
    }
  }
}
