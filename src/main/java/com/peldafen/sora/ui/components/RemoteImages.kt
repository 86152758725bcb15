package com.peldafen.sora.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.peldafen.sora.R
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.account.SoraUser
import com.peldafen.sora.core.net.HttpClientProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File

/** Circular avatar that loads a remote image, falling back to the name's first letter. */
@Composable
fun RemoteAvatar(url: String?, name: String, size: Dp, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val cached = RemoteImages.cached(url)
    // The cached bitmap seeds the state, so a cache hit draws at once and the network load runs
    // only on a miss.
    val bitmap by produceState(cached, url) {
        value = RemoteImages.cached(url)
        if (url != null && value == null) value = RemoteImages.load(ctx, url)
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local because a delegated property cannot be smart-cast after the null
        // check.
        val bmp = bitmap
        if (bmp != null) {
            Image(bmp, null, Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            // Letter size is 42% of the avatar size, e.g. 48 dp gives about 20 sp.
            Text(
                text = name.firstOrNull()?.toString()?.uppercase() ?: "?",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Profile picture. A locally stored picture wins; otherwise the user's remote avatar is used;
 * failing that the letter/logo fallback.
 */
@Composable
fun ProfileAvatar(user: SoraUser?, localName: String, size: Dp, modifier: Modifier = Modifier) {
    val container = LocalContext.current.appContainer
    val ctx = LocalContext.current
    // Re-read whenever the local picture changes.
    val customVersion by container.profile.avatarVersion.collectAsState()
    // Keyed on avatarVersion, so bumping it reloads the file even when the path is unchanged.
    val customPicture by produceState<ImageBitmap?>(null, customVersion) {
        value = RemoteImages.loadFile(container.profile.avatarFile)
    }

    // The avatar field is preferred; picture is used only when avatar is null.
    val avatarUrl = user?.avatar ?: user?.picture
    val cached = RemoteImages.cached(avatarUrl)
    val remote by produceState(cached, avatarUrl) {
        value = RemoteImages.cached(avatarUrl)
        if (avatarUrl != null && value == null) value = RemoteImages.load(ctx, avatarUrl)
    }
    // A blank shown name falls back to the local name.
    val display = user?.shownName?.takeIf { it.isNotBlank() } ?: localName
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        // The local picture takes priority over the remote one.
        val picture = customPicture ?: remote
        if (picture != null) {
            Image(picture, "Profile picture", Modifier.size(size), contentScale = ContentScale.Crop)
        } else if (display.isBlank()) {
            // The logo is shown only when neither name has any text.
            Image(
                painter = painterResource(R.drawable.sora_logo),
                contentDescription = "Sora",
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else {
            // display is not blank here, so first() cannot throw.
            Text(
                text = display.first().uppercase(),
                color = androidx.compose.ui.graphics.Color.White,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Loads avatar pictures by URL: kept in memory for this run and on disk in the cache folder, so
 * avatars seen once still show offline. Any failure yields null and the caller's fallback.
 */
object RemoteImages {
    private val memory = LruCache<String, ImageBitmap>(64)

    /** The picture already in memory, without any loading. */
    fun cached(url: String?): ImageBitmap? = url?.let { memory.get(it) }

    suspend fun load(context: Context, url: String): ImageBitmap? = withContext(Dispatchers.IO) {
        runCatching {
            // Hex of the hash keeps the file name safe whatever characters the URL holds.
            val file = File(context.cacheDir, "remote-images/${Integer.toHexString(url.hashCode())}")
            if (!file.isFile) {
                val bytes = HttpClientProvider().client.newCall(Request.Builder().url(url).build()).execute()
                    .use { if (it.isSuccessful) it.body?.bytes() else null } ?: return@runCatching null
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
            }
            decode(file)?.also { memory.put(url, it) }
        }.getOrNull()
    }

    /** A picture stored on the phone; null when the file is missing or not an image. */
    suspend fun loadFile(file: File): ImageBitmap? = withContext(Dispatchers.IO) {
        runCatching { if (file.isFile) decode(file) else null }.getOrNull()
    }

    private fun decode(file: File): ImageBitmap? = BitmapFactory.decodeFile(file.path)?.asImageBitmap()
}
