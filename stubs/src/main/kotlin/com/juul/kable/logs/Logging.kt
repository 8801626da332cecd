// Stand-in for Kable's com.juul.kable.logs.Logging (the BLE library's log settings); see Peripheral.kt.
package com.juul.kable.logs

/** How much a peripheral logs: [Level.Events] logs connection and GATT events, [Level.Data] also their bytes. */
public class Logging {
    public var level: Level = Level.Warnings

    public enum class Level { Warnings, Events, Data }
}
