/*
 * ManagerRegistry is built from the plugin but keeps no state.
 */
package com.quarivel.managers;

import com.quarivel.QuariVel;

public class ManagerRegistry {
    
    public ManagerRegistry(QuariVel plugin) {
    }
}
