package com.example.ui.screens

// Portrait hero poster specifications for the mobile home screen, each pairing
// a set of channel name keywords with its poster image URL.
private val MobileHeroPortraitSpecs = listOf(
    MobileHeroPosterSpec(listOf("azam one", "azamone"), "https://web1.azamtvltd.co.tz/files/MasterChef%20Azam%20ONE%20-%20posterImage.png"),
    MobileHeroPosterSpec(listOf("azam two", "azamtwo"), "https://web1.azamtvltd.co.tz/files/ORHAN%20-%20Poster%20Image2.png"),
    MobileHeroPosterSpec(listOf("sinema zetu", "sinemazetu"), "https://web1.azamtvltd.co.tz/files/SinemaZetu.jpg"),
    MobileHeroPosterSpec(listOf("azam sports 1", "azam sport 1", "azamsport1"), "https://web1.azamtvltd.co.tz/files/Azam%20Sports%201%20HD8b7d42.png"),
    MobileHeroPosterSpec(listOf("azam sports 2", "azam sport 2", "azamsport2"), "https://web1.azamtvltd.co.tz/files/Azam%20Sports%202%20HD8a9eeb.png"),
    MobileHeroPosterSpec(listOf("azam sports 4", "azam sport 4", "azamsport4"), "https://web1.azamtvltd.co.tz/files/Azam%20Sports%204%20HD.jpg"),
    MobileHeroPosterSpec(listOf("utv"), "https://web1.azamtvltd.co.tz/files/UTV9eaf07.png"),
    MobileHeroPosterSpec(listOf("zbc 2", "zbc2"), "https://web1.azamtvltd.co.tz/files/ZBC%202.png"),
    MobileHeroPosterSpec(listOf("bbc news", "bbc world"), "https://web1.azamtvltd.co.tz/files/BBCWorldNews_posterImage.png"),
    MobileHeroPosterSpec(listOf("espn 7", "espn7", "espn"), "https://web1.azamtvltd.co.tz/files/ESPN%20-%20PosterImage.png"),
    MobileHeroPosterSpec(listOf("kix"), "https://web1.azamtvltd.co.tz/files/KIX.png"),
    MobileHeroPosterSpec(listOf("cnn"), "https://web1.azamtvltd.co.tz/files/CNNe78ef0.png"),
    MobileHeroPosterSpec(listOf("cbeebies", "cbeebabies"), "https://web1.azamtvltd.co.tz/files/Cbeebies23d0ad.png"),
    MobileHeroPosterSpec(listOf("nina tv", "ninatv"), "https://web1.azamtvltd.co.tz/files/Ninatv.png"),
    MobileHeroPosterSpec(listOf("colors"), "https://web1.azamtvltd.co.tz/files/Colors932bbc.png"),
    MobileHeroPosterSpec(listOf("fix & fox", "fix and fox", "fix&fox"), "https://web1.azamtvltd.co.tz/files/Fix&Fox.png"),
    MobileHeroPosterSpec(listOf("foodies"), "https://web1.azamtvltd.co.tz/files/Foodiesa42251.png"),
    MobileHeroPosterSpec(listOf("national geo", "nat geo", "wild"), "https://web1.azamtvltd.co.tz/files/NationalGeoWild.png")
)
