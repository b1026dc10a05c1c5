/*
 * ComboInternal loads the implementing class by name through its no-arg constructor and reads the
 * module tables before the dispatcher tables.
 */
package com.landaren.combo.base;

import java.util.HashMap;

/**
 * The per-build registry of modules: each method answers a new map of module key to binary class
 * name. The module loader (ComboInternal) reads the four tables.
 */
public interface IComboModuleFactory {
    HashMap loadComboModules();

    HashMap loadDispatchers();

    HashMap loadExternDispatchers();

    HashMap loadExternModules();
}
