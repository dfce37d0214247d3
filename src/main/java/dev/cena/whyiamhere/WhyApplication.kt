/*
 * Keeps the app-wide state that the activities and the service share. onCreate reads the selected
 * packages from private preferences into a StateFlow, then completes the ready() deferred, so code
 * that awaits it, such as GateRepository.load, sees the loaded selection and not the empty
 * default. setSelected changes the flow and the preferences together. Goals live only in memory,
 * while past goal texts go to a Room database that is first built when it is first used.
 */
package dev.cena.whyiamhere

import android.app.Application
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import unnamed.GateEntry

/** The apps chosen in Settings. */
data class Settings(val selectedPackages: Set<String> = emptySet())

/** Why the user opened [packageName]; active while [expiresAt] is in the future. */
data class Goal(val packageName: String, val text: String, val expiresAt: Long)

class Goals {
  private val byPackage = HashMap<String, Goal>()

  fun find(packageName: String) = byPackage[packageName]

  fun set(packageName: String, text: String, minutes: Int) {
    // minutes is widened to Long before it is multiplied, so the product cannot overflow Int. For
    // example, 15 minutes gives now + 900_000 ms. A value of 0 gives a goal that has already
    // expired.
    byPackage[packageName] = Goal(packageName, text, System.currentTimeMillis() + minutes * 60_000L)
  }

  /**
   * Two-argument remove only drops the entry if it still equals this goal. A goal replaced by a
   * newer set call for the same package stays in place.
   */
  fun remove(goal: Goal) = byPackage.remove(goal.packageName, goal)
}

@Dao
interface GateDao {
  /**
   * Newest first; id breaks ties between entries with the same createdAt.
   */
  @Query("SELECT * FROM GateEntry WHERE packageName = :packageName ORDER BY createdAt DESC, id DESC")
  suspend fun gatesFor(packageName: String): List<GateEntry>

  @Insert
  suspend fun insert(entry: GateEntry)
}

@Database(entities = [GateEntry::class], version = 1, exportSchema = false)
abstract class GateDatabase : RoomDatabase() {
  abstract fun gateDao(): GateDao
}

/** The packages gated now. */
class GateIndex {
  /**
   * Volatile so a set written by the coroutine in load is visible to other threads that read it.
   */
  @Volatile var ids: Set<String> = emptySet()
}

class GateRepository(private val app: WhyApplication) {
  /** Makes the gate data ready: the settings loaded and the index filled with the selected apps. */
  suspend fun load() {
    // Without this wait, the index could be filled from the default empty Settings before onCreate
    // has run.
    app.ready().await()
    app.gateIndex.ids = app.settings.value.selectedPackages
  }
}

class WhyApplication : Application() {
  private val loaded = CompletableDeferred<Unit>()
  private val settingsState = MutableStateFlow(Settings())
  val settings: StateFlow<Settings> = settingsState
  val goals = Goals()
  val gateIndex = GateIndex()
  val database by lazy { Room.databaseBuilder(this, GateDatabase::class.java, "gates.db").build() }

  private val prefs get() = getSharedPreferences("settings", MODE_PRIVATE)

  override fun onCreate() {
    super.onCreate()
    // The set from getStringSet is copied with toSet, so the instance the preferences return is
    // never kept or changed.
    settingsState.value = Settings(prefs.getStringSet(SELECTED, emptySet())!!.toSet())
    // Completed only after settingsState holds the stored selection.
    loaded.complete(Unit)
  }

  fun ready(): Deferred<Unit> = loaded

  fun gateRepository() = GateRepository(this)

  fun setSelected(packageName: String, selected: Boolean) {
    // plus and minus build new sets. Adding a package already present, or removing one that is
    // absent, gives an equal set.
    val packages = settings.value.selectedPackages.let { if (selected) it + packageName else it - packageName }
    settingsState.value = Settings(packages)
    // apply writes in the background; the flow above already holds the new value.
    prefs.edit().putStringSet(SELECTED, packages).apply()
  }

  fun clearGoal(goal: Goal) {
    // Removes nothing if a newer goal has replaced this one, as remove compares the whole goal.
    goals.remove(goal)
  }

  private companion object {
    const val SELECTED = "selected_packages"
  }
}
