/*
 * Holds fixed, parameterless composable lambdas: icons, row contents and short text labels. Each
 * one is built once as a shared value, so a popup can pass the same instance as slot content on
 * every recomposition instead of creating a new lambda. Nothing here reads or writes state, and
 * the lambdas can be called in any order.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.NeliGenreCyan

/**
 * Every member is internal, so only code in the same module can use these lambdas.
 */
object ComposableSingletonsLockedChannelQuickPayPopupKt {

	/**
	 * This is the first of three identical close icons, the others being at the two later matching
	 * members. Each is a separate instance, so changing one leaves the other two as they are.
	 */
	internal val lambda122599250: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.Close,
			contentDescription = "Funga",
			modifier = Modifier.size(20.dp),
			tint = Color.White,
		)
	}

	internal val lambda_66501149: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.Close,
			contentDescription = "Funga",
			modifier = Modifier.size(20.dp),
			tint = Color.White,
		)
	}

	internal val lambda1533729132: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = "Badili Kifurushi",
			modifier = Modifier.size(20.dp),
			tint = Color.White,
		)
	}

	/**
	 * The RowScope receiver means this can only be invoked inside a row-based slot. The 8.dp
	 * spacer separates the icon from the label, and maxLines = 1 with Ellipsis cuts off a long
	 * label instead of wrapping it.
	 */
	internal val lambda_271890749: @Composable RowScope.() -> Unit = {
		Icon(
			imageVector = Icons.Default.LockOpen,
			contentDescription = null,
			modifier = Modifier.size(17.dp),
			tint = NeliGenreCyan,
		)
		Spacer(modifier = Modifier.width(8.dp))
		Text(
			text = "Nimeshalipa? Weka Namba ya VIP",
			color = NeliGenreCyan,
			fontSize = 13.sp,
			fontWeight = FontWeight.ExtraBold,
			overflow = TextOverflow.Ellipsis,
			maxLines = 1,
		)
	}

	internal val lambda1507072716: @Composable () -> Unit = {
		Text(text = "07XXXXXXXX / 06XXXXXXXX")
	}

	internal val lambda728345133: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.Close,
			contentDescription = "Funga",
			modifier = Modifier.size(20.dp),
			tint = Color.White,
		)
	}

	internal val lambda511781124: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = "Rudi Vifurushi",
			modifier = Modifier.size(20.dp),
			tint = Color.White,
		)
	}

	/**
	 * The text color is a literal value here, not the shared theme color used by the other
	 * lambdas.
	 */
	internal val lambda_1415895903: @Composable RowScope.() -> Unit = {
		Text(
			text = "Lipia Kifurushi Sasa",
			color = Color(0xFFFDE68A),
			fontSize = 13.5.sp,
			fontWeight = FontWeight.ExtraBold,
		)
	}

	/**
	 * No size modifier is set, so the icon takes the Material 3 default size. A null
	 * contentDescription marks it as decorative for accessibility.
	 */
	internal val lambda_1825634301: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.PhoneAndroid,
			contentDescription = null,
			tint = NeliGenreCyan,
		)
	}

	internal val lambda_958688243: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.PhoneAndroid,
			contentDescription = null,
			tint = NeliGenreCyan,
		)
	}

	internal val lambda1689607004: @Composable () -> Unit = {
		Text(text = "07XXXXXXXX / 06XXXXXXXX")
	}

	/**
	 * These text-only lambdas are meant for slots that take a composable rather than a plain
	 * string.
	 */
	internal val lambda_1553579707: @Composable () -> Unit = {
		Text(text = "Namba ya Simu (mf. 0712345678)")
	}

	internal val lambda_322133621: @Composable () -> Unit = {
		Text(text = "Namba Iliyolipiwa (mf. 0712345678)")
	}
}
