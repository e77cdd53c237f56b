// Stand-in, not the app's code: the outside services that the stand-in server answers for, one entry each.
package stubs

val SERVICES: List<ServiceFactice> = listOf(
    MusicBrainzFactice,
    CoverArtArchiveFactice,
    WikimediaFactice,
    DogmazicFactice,
    CcMixterFactice,
    ArchiveFactice,
    SiteCompteFactice,
    AcoustidFactice,
    YouTubeFactice,
    DuckDuckGoFactice,
    ItunesDeezerFactice,
    ListenBrainzFactice,
)
