package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A goal given earlier for [packageName]; [key] is the goal's text. */
@Entity
data class GateEntry(
  @PrimaryKey(autoGenerate = true) val id: Long = 0,
  val packageName: String,
  val key: String,
  val createdAt: Long,
)
