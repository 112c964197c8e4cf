function showBasket() {
  document.getElementById("basket").innerHTML = "Basket: 2 items";
}
