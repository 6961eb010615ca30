/*
 * A plain map: put replaces what was under a key, and get gives null for a key never put.
 */
package com.weltania.file;

import java.util.HashMap;

/**
 * The ViewModels that ViewModelLookup keeps, by key.
 */
public class ViewModelStore {
  private final HashMap<String, ViewModel> map = new HashMap<>();

  public final ViewModel get(String key) {
    return map.get(key);
  }

  public final void put(String key, ViewModel viewModel) {
    map.put(key, viewModel);
  }
}
