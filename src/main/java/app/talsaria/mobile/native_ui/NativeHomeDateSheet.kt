/*
 * Shows a bottom sheet with a month calendar for picking one day and reports the choice as a label
 * plus start and end times in milliseconds. Its state is two local-midnight values: the selected
 * day and the first day of the shown month. Both survive recreation through rememberSaveable. The
 * arrows change only the month, and tapping a cell changes only the day. Cancel, confirm and clear
 * all go through dismiss, which waits for the hide animation before the result callback and then
 * onDismiss run; applyDay turns the chosen day into a one-day range.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * selectedMillis is the currently applied filter, or null when none is applied; any time within a
 * day selects that whole day, because it is reduced to local midnight.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun NativeHomeDateSheet(
  selectedMillis: Long?,
  onDismiss: () -> Unit,
  onApply: (label: String, startMillis: Long?, endMillis: Long?) -> Unit
) {
  val today = remember { localDay(System.currentTimeMillis()) }
  // The value is seeded from selectedMillis only on first composition, so a later change to that
  // parameter does not move the selection.
  var selectedDayMillis by rememberSaveable {
    mutableLongStateOf(localDay(selectedMillis ?: today))
  }
  // The calendar opens on the month of the selected day, stored as day 1 at midnight.
  var displayedMonthMillis by rememberSaveable {
    mutableLongStateOf(monthStart(selectedDayMillis))
  }

  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  val scope = rememberCoroutineScope()
  // Once a close has started, this flag disables every control; it uses plain remember, so it is
  // not saved across recreation.
  var isClosing by remember { mutableStateOf(false) }

  // A swipe or outside tap calls onDismiss directly, so it closes without applying anything.
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = sheetState,
    shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
    containerColor = Color.White,
    contentColor = Color(0xFF0F172A),
    dragHandle = null
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(bottom = 16.dp)
    ) {
      // SpaceBetween spreads cancel, title and confirm across the row, and FlowRow wraps them on
      // narrow widths.
      FlowRow(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 60.dp)
          .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween
      ) {
        TextButton(
          modifier = Modifier.align(Alignment.CenterVertically),
          enabled = !isClosing,
          onClick = { dismiss(scope, sheetState, isClosing = isClosing, setClosing = { isClosing = it }, onDismiss = onDismiss) },
          content = NativeHomeDateSheetComposableSingletons.cancelButtonText
        )
        Text(
          "日期筛选",
          modifier = Modifier.align(Alignment.CenterVertically),
          fontSize = 18.sp,
          fontWeight = FontWeight.SemiBold
        )
        // The apply is deferred into onDismissed, so onApply fires after the hide animation ends
        // and before onDismiss, using the day selected at click time.
        TextButton(
          modifier = Modifier.align(Alignment.CenterVertically),
          enabled = !isClosing,
          onClick = {
            dismiss(
              scope = scope,
              sheetState = sheetState,
              isClosing = isClosing,
              setClosing = { isClosing = it },
              onDismiss = onDismiss,
              onDismissed = { applyDay(onApply, selectedDayMillis) }
            )
          }
        ) {
          Text(
            "确定",
            color = Color(0xFF3B82F6),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
          )
        }
      }

      HorizontalDivider(color = Color(0xFFF1F5F9))

      // Both values are reset so the grid also jumps back to the current month, not just the
      // selection.
      TextButton(
        enabled = !isClosing,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.textButtonColors(
          containerColor = Color(0xFFF7F7F8),
          contentColor = Color(0xFF0F172A)
        ),
        onClick = {
          selectedDayMillis = today
          displayedMonthMillis = monthStart(today)
        },
        modifier = Modifier.padding(
          start = 20.dp,
          top = 14.dp,
          end = 0.dp,
          bottom = 4.dp
        ),
        content = NativeHomeDateSheetComposableSingletons.todayButtonText
      )

      // This Calendar sits at day 1, midnight, of the shown month. The arrow handlers clone it, so
      // the remembered instance is never mutated between recompositions.
      val calendar = remember(displayedMonthMillis) {
        Calendar.getInstance().apply { timeInMillis = displayedMonthMillis }
      }
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Adding -1 month to day 1 lands on day 1 of the previous month, so displayedMonthMillis
        // stays a month start; Calendar rolls the year over at January.
        TextButton(
          enabled = !isClosing,
          modifier = Modifier.semantics { contentDescription = "上个月" },
          onClick = {
            val previousMonth = calendar.clone() as Calendar
            previousMonth.add(Calendar.MONTH, -1)
            displayedMonthMillis = previousMonth.timeInMillis
          }
        ) {
          Text("‹", color = Color(0xFF3B82F6), fontSize = 32.sp)
        }
        Text(
          SimpleDateFormat("yyyy 年 MM 月", Locale.CHINA).format(Date(displayedMonthMillis)),
          modifier = Modifier
            .weight(1f)
            .wrapContentWidth(),
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold
        )
        TextButton(
          enabled = !isClosing,
          modifier = Modifier.semantics { contentDescription = "下个月" },
          onClick = {
            val nextMonth = calendar.clone() as Calendar
            nextMonth.add(Calendar.MONTH, 1)
            displayedMonthMillis = nextMonth.timeInMillis
          }
        ) {
          Text("›", color = Color(0xFF3B82F6), fontSize = 32.sp)
        }
      }

      // Weeks start on Sunday, matching the header order below.
      val weekStart = Calendar.SUNDAY
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat").forEachIndexed { _, name ->
          Box(
            modifier = Modifier
              .weight(1f)
              .heightIn(min = 36.dp),
            contentAlignment = Alignment.Center
          ) {
            Text(name, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
          }
        }
      }

      // Days shown before the 1st so the grid starts on Sunday
      val firstDayOffset = (calendar.get(Calendar.DAY_OF_WEEK) - weekStart)
      // The row count is the ceiling of (leading blanks + days in month) / 7. A 31-day month
      // starting Wednesday gives offset 4 - 1 = 3 and (3 + 31 + 6) / 7 = 5 rows. A 28-day month
      // starting Sunday gives 4 rows, and the maximum is (6 + 31 + 6) / 7 = 6 rows.
      val rowCount = ((firstDayOffset + calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) + 6) / 7
      // The grid starts on the Sunday on or before the 1st; it is keyed like calendar, so it is
      // rebuilt only when the month changes.
      val gridStart = remember(displayedMonthMillis) {
        (calendar.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -firstDayOffset) }
      }

      repeat(rowCount) { r ->
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top
        ) {
          repeat(7) { i ->
            val day = (gridStart.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, r * 7 + i) }
            // Comparing the month alone is enough because the grid spans at most 42 days, so
            // leading and trailing cells always fall in the adjacent months.
            val inMonth = day.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
            val dayMillis = day.timeInMillis
            // Exact equality works only because both sides are local midnights.
            val isSelected = selectedDayMillis == dayMillis
            Box(
              modifier = Modifier
                .weight(1f)
                .heightIn(min = 44.dp)
                .padding(2.dp),
              contentAlignment = Alignment.Center
            ) {
              // Cells outside the shown month are disabled and drawn grey, so a selection can only
              // be made within the displayed month.
              Box(
                modifier = Modifier
                  .fillMaxWidth()
                  .heightIn(min = 40.dp)
                  .clip(CircleShape)
                  .background(if (isSelected) Color(0xFF3B82F6) else Color.Transparent)
                  .selectable(
                    selected = isSelected,
                    enabled = inMonth && !isClosing,
                    role = Role.RadioButton,
                    onClick = { selectedDayMillis = dayMillis }
                  )
                  .semantics {
                    contentDescription = SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(day.time)
                  }
                  .padding(vertical = 4.dp),
                contentAlignment = Alignment.Center
              ) {
                // The selected case is checked first, so white text on the blue circle wins over
                // the in-month color.
                val labelColor = when {
                  isSelected -> Color.White
                  inMonth -> Color(0xFF0F172A)
                  else -> Color(0xFFCCCCCC)
                }
                Text(day.get(Calendar.DAY_OF_MONTH).toString(), color = labelColor, fontSize = 16.sp, fontWeight = FontWeight.Medium)
              }
            }
          }
        }
      }

      // Clearing is enabled only when the sheet was opened with a filter applied. It reports null
      // bounds through the same dismiss-then-apply path.
      TextButton(
        modifier = Modifier
          .align(Alignment.CenterHorizontally)
          .padding(top = 16.dp),
        enabled = selectedMillis != null && !isClosing,
        onClick = {
          dismiss(scope, sheetState, isClosing = isClosing, setClosing = { isClosing = it }, onDismiss = onDismiss, onDismissed = {
            onApply("全部日期", null, null)
          })
        },
        content = NativeHomeDateSheetComposableSingletons.clearFilterButtonText
      )
    }
  }
}

// Hides the sheet once; later calls are ignored while it is closing.
@OptIn(ExperimentalMaterial3Api::class)
private fun dismiss(
  scope: CoroutineScope,
  sheetState: SheetState,
  isClosing: Boolean,
  setClosing: (Boolean) -> Unit,
  onDismiss: () -> Unit,
  onDismissed: () -> Unit = {}
) {
  // The isClosing passed in comes from the last recomposition. setClosing updates the state so the
  // next recomposition disables the buttons, and this check catches taps that arrive before that.
  if (isClosing) return
  setClosing(true)
  // hide suspends until the animation finishes; onDismissed runs before onDismiss so the result is
  // delivered while the caller still treats the sheet as open.
  scope.launch {
    sheetState.hide()
    onDismissed()
    onDismiss()
  }
}

/**
 * The end is the next local midnight, giving a half-open range [start, end). Across a
 * daylight-saving change that span is 23 or 25 hours instead of 24. The label is formatted with
 * the device locale, unlike the on-screen texts, which use Locale.CHINA.
 */
private fun applyDay(onApply: (String, Long?, Long?) -> Unit, selectedDayMillis: Long) {
  val end = Calendar.getInstance().apply {
    timeInMillis = selectedDayMillis
    add(Calendar.DAY_OF_MONTH, 1)
  }
  onApply(
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(selectedDayMillis)),
    selectedDayMillis,
    end.timeInMillis
  )
}

/**
 * This truncates to midnight in the default time zone by zeroing the hour, minute, second and
 * millisecond fields.
 */
private fun localDay(value: Long) = Calendar.getInstance().apply {
  timeInMillis = value
  set(Calendar.HOUR_OF_DAY, 0)
  set(Calendar.MINUTE, 0)
  set(Calendar.SECOND, 0)
  set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * This normalizes to midnight through localDay first, then moves to day 1, so the result is
 * comparable with other month starts.
 */
private fun monthStart(value: Long) = Calendar.getInstance().apply {
  timeInMillis = localDay(value)
  set(Calendar.DAY_OF_MONTH, 1)
}.timeInMillis
