/*
 * Checks saving a hospital. The Geocoder shadow answers address searches from a shared list, the
 * app sends the found coordinates with the name and address to the server, and later location
 * uploads carry the distance to it. Each test sets the list before saving, which decides whether
 * the address is found.
 */
package com.welrevio.cuidador

import android.location.Address
import android.location.Geocoder
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config as Configuracao
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** O geocoder do Robolectric não responde à busca síncrona por nome: este responde com [enderecos]. */
@Implements(Geocoder::class)
class GeocoderDeTeste {
    /**
     * Kept in the companion so the test and the shadow instance Robolectric creates read the same
     * list.
     */
    companion object { var enderecos: List<Address> = emptyList() }

    @Implementation
    fun getFromLocationName(nome: String, max: Int): List<Address> = enderecos.take(max)
}

@Configuracao(shadows = [GeocoderDeTeste::class])
class HospitalTest : Apoio() {
    private val santaCasa = listOf(Address(Locale.ROOT).apply { latitude = -23.55; longitude = -46.64 })

    private fun salvar(endereco: String, nome: String) {
        regra.onNodeWithText("Endereço do hospital").performScrollTo().performTextInput(endereco)
        regra.onNodeWithText("Nome do hospital").performScrollTo().performTextInput(nome)
        regra.onNodeWithText("Salvar hospital").performScrollTo().performClick()
    }

    @Test fun hospitalGeocodificadoVaiAoServidorEALocalizacaoSaiNaHora() {
        configurar()
        GeocoderDeTeste.enderecos = santaCasa
        ligarPlantao()
        abrir()
        // A first upload has to arrive before saving, so the upload that saving causes is counted
        // as the second.
        posicao(-23.5, -46.6)
        ate { servidor.cuidador(TOKEN)!!.localizacoes.size == 1 }
        salvar("Rua Dr. Cesário Mota Jr., 112", "Santa Casa")
        ateVer("Hospital salvo.")
        regra.onNodeWithText("Hospital salvo: Santa Casa").assertExists()
        val h = servidor.cuidador(TOKEN)!!.hospital!!
        assertEquals(-23.55, h.getDouble("lat"), 0.0)
        assertEquals("Rua Dr. Cesário Mota Jr., 112", h.getString("endereco"))
        ate { servidor.cuidador(TOKEN)!!.localizacoes.size == 2 }
        // Saving sends a new upload without a new position, and its distance must equal the one
        // the app keeps in Estado.local.
        assertEquals(servidor.cuidador(TOKEN)!!.localizacoes[1].getInt("distancia_m"), Estado.local.value!!.distanciaM)
    }

    @Test fun enderecoNaoAchadoNaoSalvaERecusaDoServidorSalvaSoAqui() {
        configurar(vincular = false)
        GeocoderDeTeste.enderecos = emptyList()
        abrir()
        salvar("Rua que não existe", "Nenhum")
        ateVer("Não achei esse endereço. Confira e tente de novo.")
        // A failed search stops before anything is saved locally.
        assertNull(Config.hospital(ctx))

        GeocoderDeTeste.enderecos = santaCasa
        regra.onNodeWithText("Salvar hospital").performClick()
        // Because the phone is not linked, the hospital is kept in Config but the server refuses
        // it.
        ateVer("Salvo neste celular, mas o servidor recusou: Este telefone ainda não foi vinculado pela Celeste.")
        assertNull(servidor.cuidador(TOKEN)?.hospital)
    }
}
