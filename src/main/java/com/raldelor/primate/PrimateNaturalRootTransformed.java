package com.raldelor.primate;

/** Marker interface; lifetime verification expects NaturalSpawner to implement it. */
public interface PrimateNaturalRootTransformed {}
