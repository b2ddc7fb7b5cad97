/*
 * Builds the kiosk's main Compose screen: a grid of service cards above a footer that shows a live
 * clock and the last ticket taken. MainWindow keeps all screen state in remembered MutableState
 * holders. One effect updates the clock text every second. A second effect builds a KioskApiClient
 * and loads the counter list each time the base URL changes. The grid passes each item, along with
 * the shared state holders, the coroutine scope, the settings and the printer, to
 * MainWindowItemContent. The spinner, footer and error dialog show whatever those holders contain.
 * The gear button opens SettingsWindow, which reports saves through onSettingsChange.
 */
package com.valtelin.selnezo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtelin.selnezo.models.AppSettings
import com.valtelin.selnezo.models.MasterLoket
import com.valtelin.selnezo.services.KioskApiClient
import com.valtelin.selnezo.services.TicketPrinter
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

/**
 * Draws one tappable counter card. isSmall switches every size to a compact set, for example a 160
 * dp card instead of 200 and a 48 dp badge instead of 60, and it also drops the category line and
 * shortens the hint text. The whole card is clickable, so onClick fires from anywhere on it, not
 * only from the hint pill.
 */
@Composable
fun ServiceCard(
    loket: MasterLoket,
    modifier: Modifier = Modifier,
    isSmall: Boolean = false,
    onClick: () -> Unit
) {
    // clickable comes after padding in the chain, so the 4 dp outer margin is not part of the
    // touch area. The fixed height gives every card in a grid row the same size, whatever the
    // length of the name.
    ElevatedCard(
        modifier = modifier
            .padding(4.dp)
            .fillMaxWidth()
            .height(if (isSmall) 160.dp else 200.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(if (isSmall) 16.dp else 20.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 4.dp)
    ) {
        // SpaceBetween pins the badge to the top and the hint to the bottom, with the name block
        // between them, so cards line up even when one name wraps to two lines.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (isSmall) 10.dp else 14.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top Circle Icon
            Box(
                modifier = Modifier
                    .size(if (isSmall) 48.dp else 60.dp)
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                MaterialTheme.colorScheme.primaryContainer,
                                MaterialTheme.colorScheme.tertiaryContainer
                            )
                        ),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The counter's prefix is the badge's only content, centred by the Box's
                // contentAlignment.
                Text(
                    text = loket.prefix,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = if (isSmall) 22.sp else 28.sp,
                    fontWeight = FontWeight.Black
                )
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // maxLines caps a long name at two lines, so it cannot grow the middle block
                // beyond what the fixed card height leaves for it.
                Text(
                    text = loket.namaLoket,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = if (isSmall) 15.sp else 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = if (isSmall) 18.sp else 22.sp,
                    maxLines = 2
                )
                // Only wide layouts show the category line; compact cards show the name alone.
                if (!isSmall) {
                    Text(
                        text = loket.kategori,
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Action Hint
            Surface(
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                shape = CircleShape,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))
            ) {
                // The hint is plain text with no handler of its own; a tap on it reaches the
                // card's clickable.
                Text(
                    text = if (isSmall) "AMBIL" else "AMBIL ANTREAN",
                    modifier = Modifier.padding(horizontal = if (isSmall) 8.dp else 12.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = if (isSmall) 9.sp else 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp
                )
            }
        }
    }
}

/**
 * Composes the whole kiosk screen. printer may be null and is only handed on to the grid items.
 * onExit and onRequestBluetoothPermission are forwarded unchanged to SettingsWindow.
 * onSettingsChange takes no arguments, so new values reach this screen only when the caller
 * recomposes it with a different settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainWindow(
    printer: TicketPrinter? = null,
    settings: AppSettings,
    onSettingsChange: () -> Unit,
    onExit: (() -> Unit)? = null,
    onRequestBluetoothPermission: (() -> Unit)? = null
) {
    // The scope is tied to this composition, so any coroutine launched in it is cancelled when
    // MainWindow leaves the composition.
    val scope = rememberCoroutineScope()
    // Several values are held twice: as a State holder and as a delegated var over that holder.
    // The var serves reads and writes in this function. The holder goes to the grid's item
    // content, so both sides share one value.
    val clientState = remember { mutableStateOf<KioskApiClient?>(null) }
    var client by clientState
    // Stays empty until a load succeeds. An empty list while not loading shows the no-services
    // message instead of the grid.
    var lokets by remember { mutableStateOf<List<MasterLoket>>(emptyList()) }
    // These placeholders appear in the footer until a ticket is recorded.
    val lastNumberState = remember { mutableStateOf("-") }
    var lastNumber by lastNumberState
    val lastDetailState = remember { mutableStateOf("Kategori: - Diambil: -") }
    var lastDetail by lastDetailState
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    var showSettings by remember { mutableStateOf(false) }
    // Stays at this label until a load finishes, and is also the fallback when the client reports
    // no tenant name.
    var tenantName by remember { mutableStateOf("Nama Tenant Tidak Diketahui") }
    // Both strings stay empty until the clock effect's first pass, which runs right after the
    // first composition.
    var currentTime by remember { mutableStateOf("") }
    var currentDate by remember { mutableStateOf("") }

    // Live Clock Ticker
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once and runs until the composition ends; that
        // cancellation interrupts it at delay.
        while (true) {
            val localTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
            // Builds a zero-padded 24-hour time; for example, hour 9 and minute 5 give 09:05.
            // Seconds are not shown, so the assignment repeats the same string for most ticks and
            // only changes the text at each minute boundary.
            currentTime = "${localTime.hour.toString().padStart(2, '0')}:${localTime.minute.toString().padStart(2, '0')}"

            // Maps the enum constant's name to an Indonesian day name. DayOfWeek has exactly these
            // seven constants, so the else branch is not reached.
            val dayOfWeek = when(localTime.dayOfWeek.name) {
                "MONDAY" -> "Senin"
                "TUESDAY" -> "Selasa"
                "WEDNESDAY" -> "Rabu"
                "THURSDAY" -> "Kamis"
                "FRIDAY" -> "Jumat"
                "SATURDAY" -> "Sabtu"
                "SUNDAY" -> "Minggu"
                else -> ""
            }
            // monthNumber runs from 1 to 12, and each number picks the matching Indonesian month
            // name.
            val month = when(localTime.monthNumber) {
                1 -> "Januari"
                2 -> "Februari"
                3 -> "Maret"
                4 -> "April"
                5 -> "Mei"
                6 -> "Juni"
                7 -> "Juli"
                8 -> "Agustus"
                9 -> "September"
                10 -> "Oktober"
                11 -> "November"
                12 -> "Desember"
                else -> ""
            }
            // The day of month is not zero-padded, so day 7 prints as 7 between the day name and
            // the month.
            currentDate = "$dayOfWeek, ${localTime.dayOfMonth} $month ${localTime.year}"
            // A one-second tick means the minute shown lags the system clock by about a second at
            // most.
            delay(1.seconds)
        }
    }

    // Keyed on the base URL. A change cancels the running load and starts a new one with a fresh
    // client. An unchanged URL keeps the current client and list across recompositions.
    LaunchedEffect(settings.baseUrl) {
        try {
            // The URL is trimmed first, so stray spaces around a typed URL never reach the client.
            // The client is stored before the load starts, so it stays set even if getLokets then
            // throws.
            client = KioskApiClient(settings.baseUrl.trim())
            // isLoading is set only after the constructor returns. If the constructor throws,
            // control goes straight to the catch and the error shows without a spinner.
            isLoading = true
            // The safe call reads the client just stored, and a null result becomes an empty list.
            lokets = client?.getLokets(false) ?: emptyList()
            // lastTenantName is read only after getLokets has returned.
            tenantName = client?.lastTenantName ?: "Nama Tenant Tidak Diketahui"
        } catch (e: Exception) {
            // On failure, lokets and tenantName keep whatever the previous load set. A load
            // cancelled by a newer one is no failure, and leaves the loading flag to that one.
            if (isActive) errorMessage = "Gagal memuat data layanan, mohon periksa URL"
        } finally {
            // The finally block clears the spinner whether the load succeeded or failed.
            if (isActive) isLoading = false
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "KIOSK ANTREAN",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 2.sp
                        )
                        // Changes only when a load completes without throwing.
                        Text(
                            text = tenantName,
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                },
                actions = {
                    IconButton(
                        onClick = { showSettings = true },
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .size(40.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                    ) {
                        Icon(Icons.Default.Settings, "Settings", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        },
        containerColor = MaterialTheme.colorScheme.surface
    ) { innerPadding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.surface,
                            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.1f)
                        )
                    )
                )
        ) {
            // 600 dp of available width is the single breakpoint: below it, every size on this
            // screen and in each card switches to the compact set. maxWidth comes from
            // BoxWithConstraints, so a resize or rotation re-evaluates it.
            val isSmall = maxWidth < 600.dp
            val horizontalPadding = if (isSmall) 16.dp else 40.dp
            val titleSize = if (isSmall) 28.sp else 48.sp
            val subtitleSize = if (isSmall) 18.sp else 24.sp
            // Adaptive columns fit as many cards of at least this width as the row holds. For
            // example, 324 dp left after the phone's 8 dp content padding on each side gives two
            // 150 dp columns.
            val minCardWidth = if (isSmall) 150.dp else 280.dp

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = horizontalPadding),
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(Modifier.height(if (isSmall) 12.dp else 24.dp))

                // "Silakan Pilih Layanan" Section
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Selamat Datang",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = subtitleSize,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "Silakan Pilih Layanan",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = titleSize,
                        fontWeight = FontWeight.Black,
                        letterSpacing = if (isSmall) 0.sp else (-1).sp,
                        textAlign = TextAlign.Center
                    )
                    HorizontalDivider(
                        modifier = Modifier
                            .padding(vertical = if (isSmall) 12.dp else 24.dp)
                            .width(if (isSmall) 40.dp else 80.dp),
                        thickness = if (isSmall) 3.dp else 4.dp,
                        color = MaterialTheme.colorScheme.primary
                    )
                }

                // Main Grid
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    // The spinner takes priority over the list, so a reload hides the previous
                    // cards until it finishes. The empty message shows only when nothing is
                    // loading.
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(if (isSmall) 48.dp else 64.dp), strokeWidth = if (isSmall) 4.dp else 6.dp)
                    } else if (lokets.isEmpty()) {
                        Text("Tidak ada layanan tersedia", color = MaterialTheme.colorScheme.outline, fontSize = if (isSmall) 16.sp else 20.sp)
                    } else {
                        // On wide layouts the grid's width is capped at 320 dp per card for up to
                        // three cards: 320 dp for one card, 640 for two, and 960 for three or
                        // more. After the 16 dp padding on each side, these caps leave room for
                        // one, two and three 280 dp columns. Phones get a 1200 dp cap, which in
                        // practice is the screen width. The surrounding Box centres the narrowed
                        // grid.
                        LazyVerticalGrid(
                            // Optimize grid: if few items, limit the width so they don't stretch massively. 
                            // On phones (isSmall), we allow full width.
                            modifier = Modifier
                                .widthIn(max = if (isSmall) 1200.dp else (minCardWidth + 40.dp) * lokets.size.coerceIn(1, 3))
                                .wrapContentHeight(),
                            columns = GridCells.Adaptive(minCardWidth),
                            contentPadding = PaddingValues(if (isSmall) 8.dp else 16.dp),
                            verticalArrangement = Arrangement.spacedBy(if (isSmall) 8.dp else 20.dp),
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // The item content is built from this composition's list and state
                            // holders. Because it receives the holders and not their current
                            // values, it works on the same state that the spinner, footer and
                            // error dialog read.
                            val itemContent = MainWindowItemContent(lokets, isSmall, scope, settings, printer, isLoadingState, clientState, lastNumberState, lastDetailState, errorMessageState)
                            // Items are given no key function, so the grid identifies them by
                            // position when lokets is replaced. The same list is handed to the
                            // content-type lookup.
                            items(lokets.size, contentType = ItemContentTypeByIndex(NullContentType, lokets)) { i -> itemContent(this, i) }
                        }
                    }
                }

                // Live Footer Status (HUD)
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = if (isSmall) 12.dp else 20.dp),
                    shape = RoundedCornerShape(if (isSmall) 20.dp else 32.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.7f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                ) {
                    Row(
                        modifier = Modifier.padding(
                            horizontal = if (isSmall) 12.dp else 16.dp, 
                            vertical = if (isSmall) 8.dp else 10.dp
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Compact Clock/Date
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = currentTime,
                                color = MaterialTheme.colorScheme.onSecondaryContainer,
                                fontSize = if (isSmall) 20.sp else 28.sp,
                                fontWeight = FontWeight.Black
                            )
                            Text(
                                text = currentDate,
                                color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.7f),
                                fontSize = if (isSmall) 10.sp else 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        VerticalDivider(
                            modifier = Modifier
                                .height(if (isSmall) 28.dp else 36.dp)
                                .padding(horizontal = if (isSmall) 8.dp else 16.dp),
                            color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.2f)
                        )

                        // Last Ticket Summary
                        Column(
                            modifier = Modifier.weight(1.5f),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "ANTREAN TERAKHIR",
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = if (isSmall) 9.sp else 11.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 1.2.sp
                            )
                            // Shows "-" until a ticket is recorded. The line height equals the
                            // font size, so the large number adds no extra vertical gap in the
                            // summary column.
                            Text(
                                text = lastNumber,
                                color = MaterialTheme.colorScheme.onSecondaryContainer,
                                fontSize = if (isSmall) 32.sp else 48.sp,
                                fontWeight = FontWeight.Black,
                                lineHeight = if (isSmall) 32.sp else 48.sp
                            )
                            // Only wide layouts show the detail line; phones show just the label
                            // and the number.
                            if (!isSmall) {
                                Text(
                                    text = lastDetail,
                                    color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.6f),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                        
                        // With this spacer, wide rows split 1 : 1.5 : 1, which puts the ticket
                        // summary near the centre. Without it, on phones, the ticket column takes
                        // 60 percent of the width left beside the divider.
                        if (!isSmall) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }

            // Any non-null message opens the dialog. Dismissing it or pressing OK sets the message
            // back to null, and the next failure opens it again.
            if (errorMessage != null) {
                AlertDialog(onDismissRequest = { errorMessage = null }, confirmButton = { Button(onClick = { errorMessage = null }) { Text("OK") } }, title = { Text("Error") }, text = { Text(errorMessage ?: "") }, containerColor = MaterialTheme.colorScheme.errorContainer, titleContentColor = MaterialTheme.colorScheme.onErrorContainer, textContentColor = MaterialTheme.colorScheme.onErrorContainer)
            }

            // Saving closes the dialog and calls onSettingsChange without the new values. A
            // changed base URL restarts the load effect only once the caller passes new settings
            // into MainWindow.
            if (showSettings) {
                SettingsWindow(initialSettings = settings, onClose = { showSettings = false }, onSave = { newSettings -> showSettings = false; onSettingsChange() }, onRequestBluetoothPermission = onRequestBluetoothPermission, onExit = onExit)
            }
        }
    }
}
