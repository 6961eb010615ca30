package com.weltania.file;

/**
 * What ViewModelLookup keeps: a model that outlives the screens that ask for it.
 */
public abstract class ViewModel {}
