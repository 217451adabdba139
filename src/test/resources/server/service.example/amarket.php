{
"transferPlayers": [
{
"id": "20",
"name": "Bale",
"position": "striker",
"clubname": "Wales",
"clubid": "7",
"quote": "6000000",
"points": "38",
"status": "ACTIVE",
"recommendedprice": "6200000",
"ownerid": "1",
"owner": "Computer",
"date": "2016-06-20",
"lastpoints": "9"
},
{
"id": "21",
"name": "Payet",
"position": "midfielder",
"clubname": "France",
"clubid": "1",
"quote": "4000000",
"points": "31",
"status": "ACTIVE",
"recommendedprice": "4100000",
"ownerid": "4712",
"owner": "Anna Ace",
"date": "2016-06-21",
"lastpoints": "4"
},
{
"id": "12",
"name": "Mueller",
"position": "striker",
"clubname": "Germany",
"clubid": "5",
"quote": "6500000",
"points": "33",
"status": "ACTIVE",
"recommendedprice": "6600000",
"date": "2016-06-22",
"ownerid": "4711",
"owner": "Tom Tester"
}
],
"offersFromUser": [
{
"offerid": "501",
"playerid": "21",
"name": "Payet",
"price": "4200000",
"touserid": "4712",
"tousername": "Anna Ace",
"datecreated": "2016-06-18",
"datechanged": "2016-06-18",
"offerstate": "pending"
}
],
"offersToUser": [
{
"offerid": "601",
"playerid": "12",
"name": "Mueller",
"clubname": "Germany",
"clubid": "5",
"quote": "6500000",
"price": "6800000",
"fromuserid": "4712",
"fromusername": "Anna Ace",
"datecreated": "2016-06-19",
"datechanged": "2016-06-19",
"offerstate": "pending",
"position": "striker"
}
]
}