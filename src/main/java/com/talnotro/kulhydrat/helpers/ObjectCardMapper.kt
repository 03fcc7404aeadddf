package com.talnotro.kulhydrat.helpers

import android.content.Context
import android.util.Base64
import com.talnotro.kulhydrat.model.ObjectCard
import com.talnotro.kulhydrat.model.ObjectCardDto
import java.io.File

/**
 * Maps own cards to the share service's JSON shape and back. The photo travels as Base64 in
 * ImageData; "0" is the card's no-image marker.
 */
object ObjectCardMapper {

    fun map(card: ObjectCard): ObjectCardDto {
        val path = card.imagePath?.replace("file:", "")
        val image = if (path == null || path == "0" || !File(path).isFile) null
                    else Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)
        return ObjectCardDto(card.title, card.unit, card.unitAmount, card.carbon, image)
    }

    /** A received photo is written to a file in the app's storage; its path becomes imagePath. */
    fun map(context: Context, dto: ObjectCardDto): ObjectCard {
        val card = ObjectCard()
        card.title = dto.Title
        card.unit = dto.UnitOfMeasurement
        card.unitAmount = dto.Amount
        card.carbon = dto.CarbohydrateAmount
        card.imagePath = dto.ImageData?.let { data ->
            val dir = File(context.filesDir, "cardimages")
            dir.mkdirs()
            val file = File.createTempFile("received_", ".jpg", dir)
            file.writeBytes(Base64.decode(data, Base64.DEFAULT))
            file.path
        } ?: "0"
        return card
    }
}
