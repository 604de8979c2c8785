/*
 * Draws the thank-you screen from the fixed HALL_OF_FAME_CONTRIBUTORS list, grouped by
 * ContributorTier. HallOfFameScreen walks the tiers in enum order, filters the list for each one
 * and draws a tinted card with a ContributorRow per person. The BUG_HUNTER card also lists every
 * BugHunterClass with its subclasses, drawn by BugHunterClasses. The only state is each row's
 * avatar scale, which the row keeps for itself and bounces on tap.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.amoledBackground
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.launch

/** Someone the hall of fame thanks; bug hunters name the area they hunted in. */
data class Contributor(
    val name: String,
    val tier: ContributorTier,
    val customBadge: String = "",
    val subclass: BugHunterSubclass? = null,
)

/** The people thanked (placeholders until the project names them). */
internal val HALL_OF_FAME_CONTRIBUTORS = listOf(
    Contributor("example_pioneer", ContributorTier.LEGENDARY_PIONEER, customBadge = "Founder"),
    Contributor("example_hunter", ContributorTier.BUG_HUNTER, subclass = BugHunterSubclass.MTPROTO_TUNNEL),
    Contributor("example_tester", ContributorTier.BETA_TESTER),
    Contributor("example_subscriber", ContributorTier.TG_SUBSCRIBER),
)

/** The hall of fame: contributors by tier, bug hunters with their class and area. */
@Composable
fun HallOfFameScreen(onBack: () -> Unit = {}) {
    // The whole column scrolls as one. It is padded past the status and navigation bars, so the
    // first and last cards do not sit under the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(amoledBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is a back button that calls onBack, followed by the hall-of-fame icon in a
        // fixed colour that ignores the tier colours.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsHallOfFameScreenKt.backIcon)
            DornelioIcon(R.drawable.ic_hall_of_fame, Modifier.size(22.dp), null, Color(0xFFFFBD22))
        }
        // Every tier gets a card, even a tier with no contributors in the list. Such a card shows
        // only its header, and on BUG_HUNTER also the class list. The cards follow the enum's
        // declaration order, not the order of the list.
        ContributorTier.entries.forEach { tier ->
            val people = HALL_OF_FAME_CONTRIBUTORS.filter { it.tier == tier }
            // Both the fill and the border come from the tier's primary colour, at 6% and 35%
            // alpha, so each card carries its tier's hue.
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = tier.primaryColor.copy(alpha = 0.06f),
                border = BorderStroke(1.dp, tier.primaryColor.copy(alpha = 0.35f)),
            ) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The card header shows the tier icon, the title and the badge label. The
                    // label is drawn in the tier's secondary colour at a smaller size.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        DornelioIcon(tier.iconRes, Modifier.size(18.dp), null, tier.primaryColor)
                        ContributorTierTitle(tier)
                        Text(stringResource(tier.badgeLabelRes), color = tier.secondaryColor, fontSize = 10.sp)
                    }
                    // People appear in the order they have in HALL_OF_FAME_CONTRIBUTORS.
                    people.forEach { ContributorRow(it) }
                    // Only the bug hunter card lists the hunter classes, and it puts them below
                    // its people.
                    if (tier == ContributorTier.BUG_HUNTER) BugHunterClasses()
                }
            }
        }
        Spacer(Modifier.size(12.dp))
    }
}

@Composable
private fun ContributorRow(contributor: Contributor) {
    // The scope and the Animatable are remembered per row, so each avatar bounces on its own. 1f
    // is the resting scale.
    val scope = rememberCoroutineScope()
    val avatarScale = remember { Animatable(1f) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The circle is scaled by the animation's current value, so it redraws on each frame of
        // the bounce. Each tap launches bounceDevAvatar in the row's scope.
        Box(
            Modifier.size(34.dp).scale(avatarScale.value)
                .background(contributor.tier.primaryColor.copy(alpha = 0.25f), CircleShape)
                .clickable { scope.launch { bounceDevAvatar(avatarScale) } },
            contentAlignment = Alignment.Center,
        ) {
            // The avatar shows the first character of the name, upper-cased. An empty name leaves
            // the circle blank.
            Text(contributor.name.take(1).uppercase(), color = textWhite, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the name column all the width left over, which pushes any badge to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(contributor.name, color = textWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Only contributors with a subclass get this second line, tinted in the subclass's
            // badge colour.
            contributor.subclass?.let { Text(stringResource(it.labelRes), color = it.badgeColor, fontSize = 11.sp) }
        }
        // A blank custom badge shows no badge at all. LEGENDARY_PIONEER uses the full badge row,
        // and every other tier uses the compact one.
        if (contributor.customBadge.isNotBlank()) {
            if (contributor.tier == ContributorTier.LEGENDARY_PIONEER) ContributorBadgeRow(contributor) else ContributorBadgeRowCompact(contributor)
        }
    }
}

/**
 * For each BugHunterClass in enum order, this draws an icon and title in the class accent colour,
 * a muted subtitle, and chips for the subclasses whose parentClass is that class. A class with no
 * subclasses gets an empty chip row.
 */
@Composable
private fun BugHunterClasses() {
    BugHunterClass.entries.forEach { cls ->
        Column(Modifier.padding(top = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DornelioIcon(cls.iconRes, Modifier.size(14.dp), null, cls.accentColor)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(cls.titleRes), color = cls.accentColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Text(stringResource(cls.subtitleRes), color = textMuted, fontSize = 11.sp)
            // FlowRow wraps the chips onto further lines when they do not fit the card width.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip is the subclass label on a 12%-alpha fill of its own badge colour.
                BugHunterSubclass.entries.filter { it.parentClass == cls }.forEach { sub ->
                    Text(
                        stringResource(sub.labelRes), color = sub.badgeColor, fontSize = 10.sp,
                        modifier = Modifier.background(sub.badgeColor.copy(alpha = 0.12f), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
            }
        }
    }
}
